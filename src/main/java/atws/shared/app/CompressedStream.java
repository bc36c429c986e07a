/*
 * Supplies zlib inflation for DecompressingMessage: register installs a factory that wraps each
 * byte buffer in a CompressedStream. openStream then hands back one InflaterInputStream over the
 * raw stream the base class builds from that buffer.
 */
package atws.shared.app;

import com.connection.util.ByteSource;
import com.connection.util.DecompressingMessage;

import java.io.InputStream;
import java.util.zip.InflaterInputStream;

/**
 * Decompressing message
 *
 */
public class CompressedStream extends DecompressingMessage {

    /**
     * Created once per message, so repeated openStream calls share one inflater and continue
     * reading where the last read stopped.
     */
    private final InflaterInputStream inflater;

    protected CompressedStream(final byte buf[]) {
        super(buf);
        inflater = new InflaterInputStream(getStream());
    }

    @Override
    protected InputStream openStream() {
        return inflater;
    }

    public static void register() {
        setFactory(new InflaterFactory());
    }

    private static class InflaterFactory implements DecompressingMessage.DecompressorFactory {
        @Override
        public ByteSource create(final byte[] buf) {
            return new CompressedStream(buf);
        }
    }
}
