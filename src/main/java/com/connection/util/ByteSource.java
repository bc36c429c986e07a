package com.connection.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Source of message bytes that may need decompressing before use.
 */
public interface ByteSource {

    void skip(int size);

    /**
     * Writes the decoded bytes into the given stream and returns how many were written.
     */
    int decompress(ByteArrayOutputStream target) throws IOException;
}
