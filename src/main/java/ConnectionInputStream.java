/*
 * Blocking input stream for a stream served through BrowserScreen. A read records the target
 * range, posts a request, then repeatedly checks the timeout and waits until the request is served,
 * which clears the target. Close sends command 6 for this stream id. The status flags add 16
 * while probing servers.
 */
import java.io.IOException;
import java.io.InputStream;

public final class ConnectionInputStream extends InputStream {
    public BrowserScreen source;
    public int streamId;
    public int errorFlags;
    public int length;
    public int targetOffset;
    public int received;
    public boolean acknowledged;
    public boolean finished;
    public boolean timedOut;
    public byte[] target;
    private byte[] singleByte = new byte[1];

    public final int read(byte[] b, int off, int len) throws IOException {
        this.targetOffset = off;
        this.length = len;
        this.target = b;
        BrowserScreen.wakeAll(this);

        // The target is cleared once the request has been served
        while (!this.finished || this.target == null) {
            // A served request clears target and leaves length holding the count to return. A
            // cancelled, still-pending request exits the loop and throws IOException.
            if (this.target == null) {
                return this.length;
            }

            this.source.checkTimeout(this);
            // Waits up to 1000 ms between timeout checks.
            BrowserScreen.waitOn(this, 1000);
        }

        throw new IOException();
    }

    public final int read() throws IOException {
        // A read that ends at a packet boundary returns 0 bytes: read again until the byte came.
        while (this.read(this.singleByte, 0, 1) == 0) {
        }

        return this.singleByte[0] & 255;
    }

    public final void close() throws IOException {
        this.source.ackRecord(this.streamId, 6);
    }

    public final void cancel(boolean closeNow) throws IOException {
        this.finished = true;
        if (closeNow) {
            this.close();
        }

    }

    public final void abort() throws IOException {
        this.close();
        this.errorFlags = 32;
        Page.requestRepaint();
    }

    public final void pump() {
        this.source.release();
    }

    public final String getError() {
        // A timeout takes precedence over the connection's error text.
        return this.timedOut ? "Timeout" : this.source.errorText;
    }

    public final int getStatusFlags() {
        int flags = this.errorFlags;
        if (Messenger.probingServers) {
            flags |= 16;
        }

        return flags;
    }

    public final boolean isReady() {
        return this.source.needsRedraw;
    }
}
