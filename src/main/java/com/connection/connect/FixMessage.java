package com.connection.connect;

/**
 * Marks a session message (logon, heartbeat, key exchange, raw auth bytes): these belong to
 * setting up the session, so they may go out before the login has completed.
 */
public interface FixMessage extends PreLoginMessage {
}
