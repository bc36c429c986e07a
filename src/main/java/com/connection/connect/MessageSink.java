/*
 * Contract for a message queue and its consuming loop: enqueue, flush and runTarget.
 */
package com.connection.connect;

public interface MessageSink {
    void flush();

    void enqueue(Message2 msg);

    void runTarget();
}
