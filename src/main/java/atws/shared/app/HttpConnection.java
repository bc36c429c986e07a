/*
 * Adapts HttpURLConnection to StreamConnection: register installs a factory, and each instance
 * stores the request settings and opens the real connection lazily, on the first call that needs
 * it. Later calls reuse that connection until close disconnects it and clears the field. A call
 * after close would open a fresh connection. Checked IOExceptions are rethrown unchanged through
 * sneakyThrow where the overridden signatures do not declare them.
 */
package atws.shared.app;

import app.net.StreamConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Implements HTTP interface using Java API.
 *
 */
public class HttpConnection extends StreamConnection {

    private final String url;
    private final String method;
    private final Hashtable<String, String> headers;
    private final boolean doInput;
    private final boolean doOutput;
    private final int timeout;
    /**
     * Null until getConnection first runs, and again after close.
     */
    private HttpURLConnection connection;
    /**
     * Read and cleared by isOpen, so only the first call sees true.
     */
    private boolean firstRead = true;

    private HttpConnection(String url, String method, Hashtable<String, String> headers, boolean doOutput, boolean doInput, int timeout) {
        this.url = url;
        this.method = method;
        this.headers = headers;
        this.doInput = doInput;
        this.doOutput = doOutput;
        this.timeout = timeout;
    }

    public static void register() {
        setFactory(new StreamConnection.Factory() {
            @Override
            public StreamConnection create(String url, String method, Hashtable headers, boolean doOutput, boolean doInput, int timeout) {
                // Unchecked cast: the factory expects callers to pass String keys and values.
                return new HttpConnection(url, method, (Hashtable<String, String>) headers, doOutput, doInput, timeout);
            }
        });
    }

    @Override
    public void close() {
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
    }

    @Override
    public InputStream openInputStream() {
        try {
            // Getting the input stream sends the request if it has not been sent already, so an
            // HTTP or network failure surfaces here.
            return getConnection().getInputStream();
        } catch (Throwable e) { // java can't propagate IOException easily
            throw sneakyThrow(e);
        }
    }

    @Override
    public OutputStream openOutputStream() {
        try {
            return getConnection().getOutputStream();
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public int getType() {
        try {
            // Returns the HTTP status code, such as 200, or -1 when the response has none.
            return getConnection().getResponseCode();
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public long getLength() throws IOException {
        return getConnection().getLastModified();
    }

    @Override
    public String getName() {
        try {
            return getConnection().getResponseMessage();
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public int getContentLength() throws IOException {
        return getConnection().getContentLength();
    }

    @Override
    public boolean isOpen() {
        // Returns true on the first call and false on every later one, whatever the state of the
        // connection.
        boolean first = firstRead;
        firstRead = false;
        return first;
    }

    private HttpURLConnection getConnection() throws IOException {
        if (connection == null) {
            // Settings are applied only when the connection is created; setting them after the
            // request is sent would throw.
            connection = (HttpURLConnection) new URL(url).openConnection();
            // A null method leaves HttpURLConnection's default GET.
            if (method != null) {
                connection.setRequestMethod(method);
            }
            if (headers != null) {
                Enumeration<String> keys = headers.keys();
                while (keys.hasMoreElements()) {
                    String key = keys.nextElement();
                    String value = headers.get(key);
                    connection.setRequestProperty(key, value);
                }
            }
            if (doInput) {
                connection.setDoInput(true);
            }
            if (doOutput) {
                connection.setDoOutput(true);
            }
            // Sets only the read timeout, in milliseconds, where 0 means wait indefinitely; the
            // connect timeout is left at its default.
            connection.setReadTimeout(timeout);
        }
        return connection;
    }

    // rethrows the original exception unchanged, checked or not
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
