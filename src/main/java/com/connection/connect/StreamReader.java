/*
 * Runs on its own thread and copies bytes from a socket input stream into the connection's message
 * buffer until it is stopped or hits end of stream or an error. The first successful read fires
 * the callback once. On end of stream outside a logout, it marks the buffer as ended, waits on it
 * while pending data is dispatched, and then logs the connection out. Read errors while still
 * running also trigger a logout with the error text.
 */
package com.connection.connect;

import com.connection.thread.ThreadWithCallback;
import com.connection.util.AppLog;
import com.connection.util.BaseUtils;

import java.io.IOException;
import java.io.InputStream;

public class StreamReader extends ThreadWithCallback {

    private final InputStream input;
    /**
     * Reused for every read, so each read asks for at most its 16384 bytes.
     */
    private final byte[] buffer = new byte[16384];
    private final Connection connection;

    private Connection.Callback listener;
    /**
     * Set after the callback runs, so the callback fires at most once per reader.
     */
    private volatile boolean notified;

    public StreamReader(String name, Connection conn, InputStream in, Connection.Callback callback) {
        super(name);
        connection = conn;
        input = in;
        listener = callback;
    }

    @Override
    public void execute() {
        AppLog.logWithFlag("StreamReader.started", true);
        long startTime = System.currentTimeMillis();
        try {
            int avail, readed, toRead;
            long timeBefore;
            MessageBuffer queue = connection.getQueue();

            while (isAlive() && isRunning()) {
                avail = input.available();

                if (avail > 0) {
                    toRead = Math.min(avail, 16384);
                } else {
                    // With nothing reported available, a one-byte read blocks until data or end of
                    // stream arrives.
                    toRead = 1;
                    Thread.yield();
                }

                timeBefore = System.currentTimeMillis();
                readed = input.read(buffer, 0, toRead);

                if (readed > 0) {
                    if (!notified && isAlive() && isRunning())
                    {
                        if (AppLog.isDebugEnabled()) {
                            AppLog.info("StreamReader: readed = " + Integer.toString(readed) + "; available = " + Integer.toString(avail) + "; notifying callback");
                        }
                        listener.invoke();
                        notified = true;
                    }

                    // After a one-byte read, if more bytes have arrived since, the byte is passed
                    // through appendByte; otherwise it is appended with its count, like larger
                    // reads.
                    if (toRead == 1) {
                        if (input.available() > 0) {
                            queue.appendByte(buffer);
                        } else {
                            queue.append(buffer, readed);
                            Thread.yield();
                        }
                    } else {
                        queue.append(buffer, readed);
                        Thread.yield();
                    }
                } else if (readed < 0 && isAlive() && isRunning()) {
                    // End of stream during a logout just stops the loop.
                    if (connection.isLoggingOut()) {
                        AppLog.logWithFlag("StreamReader got EOF after logout", true);
                        break;
                    } else {
                        // wait requires the queue's lock. The reader sleeps only when data remains
                        // or the queue is closed, and the logout follows once another thread
                        // notifies the queue.
                        synchronized (queue) {
                            int qSize = queue.getSize();
                            boolean dispatching = queue.isClosed();
                            AppLog.warn("    isDispatching=" + dispatching
                                    + "; data.length=" + qSize);

                            if (qSize > 0 || dispatching) {
                                queue.setEndOfInput(true);

                                AppLog.warn("     waiting till all data dispatched...");
                                queue.wait();
                                AppLog.warn("     waiting till all data dispatched done");
                            }
                        }
                        connection.logout("EOF");
                        break;
                    }
                }
            }
        } catch(IOException e) {
            // Once the reader has been stopped, errors cause no logout, only the finish log.
            if (isAlive() && isRunning()) {
                String errMsg = AppLog.describe(e);
                AppLog.error("StreamReader.read error: " + errMsg);
                long uptime = System.currentTimeMillis() - startTime;
                AppLog.logWithFlag("StreamReader  uptime was: " + Long.toString(uptime) + "ms = " + BaseUtils.formatDuration(uptime), true);

                connection.logout(errMsg);
            }
        } catch (Exception e) {
            if (isAlive() && isRunning()) {
                String errMsg = AppLog.describe(e);
                AppLog.error("StreamReader.error: " + errMsg);

                connection.logout(errMsg);
            }
        }

        AppLog.logWithFlag("StreamReader.finished", true);
    }
}
