/*
 * ByteArrayOutputStream that hands out its internal array itself and lets callers set the written
 * length directly.
 */
import java.io.ByteArrayOutputStream;

public final class BufferStream extends ByteArrayOutputStream {
    public BufferStream() {
    }

    public BufferStream(int size) {
        super(size);
    }

    public final byte[] getBuffer() {
        return this.buf;
    }

    public final void setCount(int count) {
        this.count = count;
    }
}
