/*
 * Base for payloads read through a decompressing stream. The raw bytes sit in a
 * ByteArrayInputStream, subclasses supply the decompressor in openStream, and decompress copies
 * its output into the caller's stream. Instances are made through a factory that a subclass
 * registers with setFactory, and create fails until one is set.
 */
package com.connection.util;

import app.LogUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A message whose payload is compressed.
 * It takes byte[] data (payload) as parameter.
 */
public abstract class DecompressingMessage implements ByteSource {

    /**
     * Shared by all callers of create; a later setFactory replaces it.
     */
    private static DecompressorFactory factory;
    private final ByteArrayInputStream stream;

    public ByteArrayInputStream getStream() {
        return stream;
    }

    protected static void setFactory(DecompressorFactory f) {
        factory = f;
    }

    public static ByteSource create(byte[] data) {
        return factory.create(data);
    }

    protected DecompressingMessage(byte[] data) {
        this.stream = new ByteArrayInputStream(data);
    }

    protected abstract InputStream openStream() ;
    
    @Override
    public void skip(int size) {
        try {
            this.stream.skip(size);
        } catch (Exception e) {
            // Skip failures are logged and swallowed, leaving the stream position wherever it
            // stopped.
            LogUtils.logFailure("Error: could not skip bytes - " + e);
        }
    }
    
    /**
     * Decompresses the payload into the given stream.
     * @param decompressedStream target of the decompressed bytes
     * @return number of bytes written
     */
    @Override
    public int decompress(ByteArrayOutputStream decompressedStream) throws IOException {
        InputStream decompressor;
        byte[] buffer;
        int totalLength = 0;
        int length = 0;
        
        try {
            decompressor = openStream();

            // Reads in 128-byte chunks. The first read always runs, and the loop then continues
            // while the decompressor reports bytes available. If the first read hits end of
            // stream, the returned count is -1.
            buffer = new byte[128];
            totalLength = decompressor.read(buffer);
            if (totalLength != -1) {
                decompressedStream.write(buffer,0,totalLength);
            }
            while (decompressor.available() != 0) {
                if (length == -1) {
                    break;
                } else {
                    length = decompressor.read(buffer);
                    if (length != -1) {
                        totalLength += length;
                        decompressedStream.write(buffer,0,length);
                    }
                }
            }
            // Closed only on success; on IOException the error is logged and rethrown.
            decompressor.close();
            return totalLength;
        } catch (IOException e) {
            LogUtils.logFailure("Error decompressing: " + e);
            throw e;
        }
    }

    public interface DecompressorFactory {
        ByteSource create(byte[] data);
    }
}
