package com.connection.connect;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The transport under a Connection: opened by connect, then read and written through its streams.
 */
public interface ConnectionWrapper {

    void connect() throws IOException;

    InputStream getInputStream() throws IOException;

    OutputStream getOutputStream() throws IOException;

    /**
     * Address of the remote end, or null while not connected.
     */
    String getHostAddress();

    /**
     * Host name of the remote end, or null while not connected.
     */
    String getHostName();

    void close() throws IOException;
}
