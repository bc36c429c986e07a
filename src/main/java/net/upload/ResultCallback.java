/*
 * Uploads a file as a hand-built multipart/form-data POST over HttpURLConnection. The request is
 * written in order: two text parts through writeField, then the file part streamed in 8 KB chunks
 * with progress reports, then the closing boundary. Only after that is the response code read and
 * checked. The connection is disconnected in a finally block, whether the call succeeds, fails or
 * is interrupted.
 */
package net.upload;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;

import app.IntListener;

/**
 * Uploads a file to a report server as a multipart form: the user name, whether the user is on a
 * public network, and the file itself. Progress goes to the listener in percent of the file sent.
 */
public final class ResultCallback {
    /**
     * Separates the parts and, with "--" added after it, ends the form, so it must not occur
     * inside any part's content.
     */
    private static final String BOUNDARY = "----aTwsUploadBoundary";
    private static final String LINE_END = "\r\n";
    /**
     * Used for both the connect timeout and the read timeout.
     */
    private static final int TIMEOUT_MS = 60000;

    private ResultCallback() {
    }

    /**
     * Blocks until the server has answered. A status other than 2xx is an IOException; an
     * interrupted upload is an InterruptedIOException.
     */
    public static void uploadFile(String url, String username, InputStream in, String fileName, boolean isPublic,
            IntListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
            DataOutputStream out = new DataOutputStream(connection.getOutputStream());
            // A null user name is sent as an empty value, because writeField calls getBytes on the
            // value.
            writeField(out, "username", username != null ? username : "");
            writeField(out, "public", isPublic ? "1" : "0");
            out.writeBytes("--" + BOUNDARY + LINE_END);
            out.writeBytes("Content-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"" + LINE_END);
            out.writeBytes("Content-Type: application/octet-stream" + LINE_END + LINE_END);
            // The total comes from available(), and progress is reported only when it is above 0.
            // For example, with a total of 20000, the first 8192-byte chunk reports 100*8192/20000
            // = 40.
            int total = in.available();
            int sent = 0;
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                // Checked once per chunk; Thread.interrupted also clears the thread's interrupt
                // flag.
                if (Thread.interrupted()) {
                    throw new InterruptedIOException("Upload interrupted");
                }
                out.write(buffer, 0, read);
                sent += read;
                if (listener != null && total > 0) {
                    // The long 100L keeps 100*sent from overflowing an int on large files.
                    listener.onValue((int) (100L * sent / total));
                }
            }
            out.writeBytes(LINE_END + "--" + BOUNDARY + "--" + LINE_END);
            out.flush();
            out.close();
            // Blocks until the server's status line arrives, after the request body has been sent.
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new IOException("Upload to " + url + " failed with status " + status);
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Header lines go through writeBytes, which keeps only the low byte of each char, so names
     * must be ASCII. Values are written as UTF-8.
     */
    private static void writeField(DataOutputStream out, String name, String value) throws IOException {
        out.writeBytes("--" + BOUNDARY + LINE_END);
        out.writeBytes("Content-Disposition: form-data; name=\"" + name + "\"" + LINE_END + LINE_END);
        out.write(value.getBytes("UTF-8"));
        out.writeBytes(LINE_END);
    }
}
