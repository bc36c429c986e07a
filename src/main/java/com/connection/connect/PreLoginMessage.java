package com.connection.connect;

/**
 * Marks a message that may be sent before the login has completed.
 */
public interface PreLoginMessage {
}
