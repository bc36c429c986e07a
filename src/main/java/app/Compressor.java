/*
 * Abstract base for a stream compressor held as one process-wide instance through static
 * accessors. Subclasses supply the stream wrappers and compress, and can reuse copyWithProgress to
 * pump bytes while reporting percent done.
 */
package app;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

public abstract class Compressor {

    /**
     * Null until setInstance is called; getInstance returns whatever was last set.
     */
    private static Compressor instance = null;

    public static Compressor getInstance() {
        return instance;
    }

    public static void setInstance(Compressor instance) {
        Compressor.instance = instance;
    }

    /**
     * Copy input stream to output notifying about progress.
     *
     * @param is   - input stream.
     * @param os   - output stream.
     * @param listener - progress update listener.
     * @throws IOException - stream exception.
     */
    protected void copyWithProgress(InputStream is, OutputStream os, IntListener listener) throws IOException {
        Thread t = Thread.currentThread();
        int oldPp = 0;
        int total = 0;
        long prevTs = 0;
        // available() is the total used for percentages; when it is 0, or the listener is null, no
        // intermediate progress is reported.
        int size =  is.available();
        boolean reportProgress = listener != null && size > 0;
        byte[] buff = new byte[256];
        while (t.isAlive()) {
            int rc = is.read(buff);
            if (rc <= 0) {
                break;
            }
            os.write(buff, 0, rc);
            if (!reportProgress) {
                continue;
            }
            total += rc;
            // Example: with size 1000, one 256-byte read gives 25. If available() underestimated
            // the stream, this value can exceed 100.
            int pp = (int)(((double) total) / size * 100);
            if (pp != oldPp) {
                long ts = System.currentTimeMillis();
                // Throttles reports to at most one per 500 ms. prevTs starts at 0, so the first
                // change goes through at once, and oldPp still advances for skipped values.
                if ((ts - prevTs) > 500) {
                    listener.onValue(pp);
                    prevTs = ts;
                }
                oldPp = pp;
            }
        }

        // A final 100 goes to any non-null listener, even when no intermediate value was sent.
        if (listener != null) {
            listener.onValue(100);
        }

        if (!t.isAlive()) {
            throw new InterruptedIOException("Compression interrupted");
        }

    }

    public abstract InputStream wrapInput(InputStream src) throws IOException;

    public abstract OutputStream wrapOutput(OutputStream dst) throws IOException;

    /**
     * @param progressListener - listener which will be notified about progress.
     *                           Optional can be null.
     */
    public abstract void compress(InputStream is, OutputStream os, IntListener progressListener);
}
