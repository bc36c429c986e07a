package com.connection.connect;

/**
 * Marks the handlers of a connection's own messages (login and session traffic).
 */
public interface ConnectionMessageHandler {
}
