/*
 * Abstract stream connection whose static open methods hand creation to one factory installed
 * through setFactory. Each static opener passes fixed read and write flags and a timeout to that
 * factory. setFactory must run before any open call, because the field starts null and every
 * opener dereferences it.
 */
package app.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

public abstract class StreamConnection {
    /**
     * Shared by all static openers and replaced wholesale by each setFactory call.
     */
    private static Factory factory;

    public abstract void close() throws IOException;

    public abstract InputStream openInputStream();

    public abstract OutputStream openOutputStream();

    public abstract int getType();

    public abstract long getLength() throws IOException;

    public abstract String getName();

    public abstract int getContentLength() throws IOException;

    public abstract boolean isOpen();

    protected static void setFactory(Factory factory) {
        StreamConnection.factory = factory;
    }

    public static StreamConnection open(String url, String mode, Hashtable headerExtensions) {
        // Read-only with timeout 0; the overload below differs only by passing the caller's
        // timeout.
        return factory.create(url, mode, headerExtensions, false, true, 0);
    }

    public static StreamConnection open(String url, String mode, Hashtable headerExtensions, int timeout) {
        return factory.create(url, mode, headerExtensions, false, true, timeout);
    }

    /**
     * Write-only: write is true, read is false and timeout is 0, with the method string passed
     * through in the factory's mode slot.
     */
    public static StreamConnection openWrite(String url, String method, Hashtable headerExtensions) {
        return factory.create(url, method, headerExtensions, true, false, 0);
    }

    public interface Factory {
        StreamConnection create(String url, String mode, Hashtable headerExtensions, boolean write, boolean read, int timeout);
    }
}
