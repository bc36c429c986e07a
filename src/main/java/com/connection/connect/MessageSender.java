/*
 * Runs a sender thread that takes messages from a FIFO queue and writes them through the
 * Connection. enqueue and flush lock the queue and notify the thread. runTarget removes the head
 * under the lock and sends it outside the lock, so producers are not blocked during I/O. After a
 * flush, new messages are refused, the thread exits once the queue is empty, and it then notifies
 * the connection's monitor. A send failure is reported to onEvent, and the connection is then
 * logged out.
 */
package com.connection.connect;

import com.connection.message.MessageParser;
import com.connection.thread.DumpableThread;
import com.connection.util.AppLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Thread that sends queued messages over the connection.
 */
public abstract class MessageSender extends DumpableThread implements MessageSink {
    private final Connection connection;
    private final List messageQueue = new ArrayList();
    /**
     * Once set, the flag is never cleared, so a sender cannot accept messages again after a flush.
     */
    private boolean flushRequested;


    public MessageSender(String threadId, Connection connection) {
        super(threadId);
        this.connection = connection;
    }

    /**
     * Sends what is queued, then ends the thread.
     */
    public void flushAndStop() {
        // Only requests the flush; the thread stops later, after the queue is empty.
        flush();
    }

    /** Messages queued and not written yet. */
    public int pendingCount() {
        synchronized (messageQueue) {
            return messageQueue.size();
        }
    }

    protected void trace(String text) {
        AppLog.trace(getName() + ": " + text);
    }

    @Override
    public void flush() {
        synchronized (messageQueue) {
            flushRequested = true;
            messageQueue.notify();
        }
    }

    @Override
    public void enqueue(Message2 msg) {
        // The check repeats under the lock because flush may set the flag in between. A message
        // arriving after the flush is dropped without notice.
        if (!flushRequested) {
            synchronized (messageQueue) {
                if (!flushRequested) {
                    messageQueue.add(msg);
                    messageQueue.notify();
                }
            }
        }
    }

    @Override
    public void runTarget() {
        if (AppLog.isDebugEnabled()) {
            AppLog.info("Sender started");
        }
        Message2 msg;
        while (isAlive() && isRunning()) {
            synchronized (messageQueue) {
                int msgsNum = messageQueue.size();
                if (AppLog.isInfoEnabled()) {
                    trace("Sender. msgsNum=" + Integer.toString(msgsNum));
                }
                // The loop exits only when a flush was requested and nothing remains, so queued
                // messages are still sent first.
                if (flushRequested && msgsNum == 0) {
                    AppLog.logWithFlag("Messages flushed, dying", true);
                    break;
                }
                msg = null;
                if (msgsNum > 0) {
                    msg = (Message2) messageQueue.get(0);
                    if (AppLog.isInfoEnabled()) {
                        trace("Sender.  msg to send=" + msg);
                    }
                    messageQueue.remove(0);
                } else {
                    if (AppLog.isInfoEnabled()) {
                        trace("Sender.  WAITing...");
                    }
                    try {
                        // A wake-up rechecks the loop condition and the queue, so a notify without
                        // a new message does no harm.
                        messageQueue.wait();
                    } catch (InterruptedException e) {
                        if (AppLog.isDebugEnabled()) {
                            AppLog.info("Sender interrupted concurrently: " + e.getMessage());
                        }
                        break;
                    }
                }
            }
            if (msg != null) {
                sendMessage(msg);
            }
        }
        // Notifies whoever waits on the connection that this sender has finished.
        synchronized (connection) {
            connection.notify();
        }
        if (AppLog.isDebugEnabled()) {
            AppLog.info("Sender finished");
        }
    }

    private void sendMessage(Message2 msg) {
        try {
            final String buff = msg.getText();
            byte[] bytes = toBytes(msg);
            // The text goes out encrypted only when the message is flagged as encrypted, and
            // onSent fires only when sendBytes reports success.
            boolean sent = connection.sendBytes(bytes, msg.isEncrypted() ? msg.encrypt(buff) : buff, msg.isEncrypted());
            if (sent) {
                onSent(msg);
            }
            if (AppLog.isInfoEnabled()) {
                trace("Sender. bytes sent=" + Integer.toString(bytes.length));
            }
        } catch (Exception e) {
            String errMsg = AppLog.describe(e);
            AppLog.logError("Exception while sending message: " + errMsg, e);
            onEvent(errMsg);
            connection.logout(errMsg);
        }
    }

    private static byte[] toBytes(Message2 msg) {
        byte[] bytes;
        if (msg instanceof Message2.BytesProvider) {
            bytes = ((Message2.BytesProvider) msg).getBytes2();
        } else {
            // Falls back to the text's bytes in the platform default charset.
            bytes = msg.getText().getBytes();
        }
        if (msg.isCompressed()) {
            MessageParser.writeLength(bytes, true);
        }
        return bytes;
    }

    protected abstract void onSent(Message2 message);

    /**
     * Told of a network problem met while sending, before the connection is logged out.
     */
    public abstract void onEvent(String networkEvent);
}
