package com.connection.connect;

/**
 * Marks a message sent to the server in FIX framing.
 */
public interface FixMessage {
}
