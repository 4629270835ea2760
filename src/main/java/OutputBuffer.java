/*
 * ByteArrayOutputStream that hands out its internal array itself and lets callers set the written
 * length directly.
 */
import java.io.ByteArrayOutputStream;

public final class OutputBuffer extends ByteArrayOutputStream {
    public OutputBuffer() {
    }

    public OutputBuffer(int size) {
        super(size);
    }

    public final byte[] getBuffer() {
        return this.buf;
    }

    public final void setSize(int count) {
        this.count = count;
    }
}
