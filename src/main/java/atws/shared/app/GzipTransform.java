/*
 * Plugs gzip into the Compressor base: install registers an instance, compress pipes the input
 * through a GZIPOutputStream wrapped around the caller's stream, and wrapOutput and wrapInput let
 * other code wrap streams itself.
 */
package atws.shared.app;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import app.Compressor;
import app.IntListener;

/**
 * Compressor that uses gzip streams.
 */
public class GzipTransform extends Compressor {
    /** Install plugin on this platform. */
    public static void install() {
        setInstance(new GzipTransform());
    }

    @Override
    public void compress(InputStream in, OutputStream out, IntListener progress) {
        try {
            OutputStream gos = wrapOutput(out);
            copyWithProgress(in, gos, progress);
            gos.flush();
            // Closing the gzip stream writes the gzip trailer and also closes the caller's out
            // stream, so out cannot be written to afterwards.
            gos.close();
        } catch (Throwable t) {
            // Rethrows any failure, checked ones included, as the same throwable without declaring
            // it; the cast to T is unchecked, so nothing is wrapped.
            throw sneakyThrow(t);
        }
    }

    @Override
    public OutputStream wrapOutput(OutputStream out) throws IOException {
        return compressStream(out);
    }

    private OutputStream compressStream(OutputStream out) throws IOException {
        return new GZIPOutputStream(out);
    }

    @Override
    public InputStream wrapInput(InputStream in) throws IOException {
        return new GZIPInputStream(in);
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
