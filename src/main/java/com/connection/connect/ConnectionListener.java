package com.connection.connect;

import com.connection.util.StatusCodeWithFlag;

/**
 * Events of one Connection and its dispatcher, from socket open to disconnect. Only connect and
 * disconnect must be handled; the other events are optional. Some events have a second name used
 * by the session code, which forwards to the first one.
 */
public interface ConnectionListener {

    void onConnected(long connectionId, boolean secure);

    void onDisconnected(CommunicationFailure failure, Connection connection);

    /**
     * A connect attempt begins.
     */
    default void onConnectionStarted() {
    }

    /**
     * The secure session is set up.
     */
    default void onSecureConnected() {
    }

    default void onSecureConnect() {
        onSecureConnected();
    }

    /**
     * The server sent the client to another host.
     */
    default void onRedirect(String host) {
    }

    default void onError(StatusCodeWithFlag status) {
    }

    default void onStatus(StatusCodeWithFlag status) {
        onError(status);
    }

    default void onError(String error) {
        onError(new StatusCodeWithFlag(error));
    }

    /**
     * Progress text of the connect attempts.
     */
    default void onStatusMessage(String status) {
    }

    default void onLog(String message) {
        onStatusMessage(message);
    }

    /**
     * The connection cannot be used again.
     */
    default void onFatal() {
    }

    /**
     * Data from the server is ready to be read.
     */
    default void onDataReady() {
    }
}
