/*
 * Blocking input stream for a connection served through StreamCloser. A read records the target
 * range, posts a request, then repeatedly calls service and waits until the request is served,
 * which clears the buffer. Close sends command 6 for this connection id. The status flags add 16
 * while online.
 */
import java.io.IOException;
import java.io.InputStream;

public final class ConnectionStream extends InputStream {
    public StreamCloser closer;
    public int connectionId;
    public int status;
    public int length;
    public int offset;
    public int remaining;
    public boolean done;
    public boolean cancelled;
    public boolean timedOut;
    public byte[] buffer;
    private byte[] singleByte = new byte[1];

    public final int read(byte[] b, int off, int len) throws IOException {
        this.offset = off;
        this.length = len;
        this.buffer = b;
        StreamCloser.requestRead(this);

        // The buffer is cleared once the request has been served
        while (!this.cancelled || this.buffer == null) {
            // A served request clears buffer and leaves length holding the count to return. A
            // cancelled, still-pending request exits the loop and throws IOException.
            if (this.buffer == null) {
                return this.length;
            }

            this.closer.service(this);
            // Waits up to 1000 ms between service calls.
            StreamCloser.waitOn((Object) this, 1000);
        }

        throw new IOException();
    }

    public final int read() throws IOException {
        this.read(this.singleByte, 0, 1);
        // The count returned by read is ignored, and the byte is masked to the range 0 to 255.
        return this.singleByte[0] & 255;
    }

    public final void close() throws IOException {
        this.closer.sendCommand(this.connectionId, 6);
    }

    public final void cancel(boolean closeNow) throws IOException {
        this.cancelled = true;
        if (closeNow) {
            this.close();
        }

    }

    public final void abort() throws IOException {
        this.close();
        this.status = 32;
        Screen.refresh(true);
    }

    public final void pump() {
        this.closer.process();
    }

    public final String getError() {
        // A timeout takes precedence over the closer's error message.
        return this.timedOut ? "Timeout" : this.closer.errorMessage;
    }

    public final int getStatusFlags() {
        int flags = this.status;
        if (StreamCloser.online) {
            flags |= 16;
        }

        return flags;
    }

    public final boolean isReady() {
        return this.closer.ready;
    }
}
