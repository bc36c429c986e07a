package com.connection.connect;

import com.connection.util.StatusCodeWithFlag;

/**
 * Events of one Connection and its dispatcher, from socket open to disconnect.
 */
public interface ConnectionListener {

    void onConnected(long connectionId, boolean secure);

    void onSecureConnected();

    default void onSecureConnect() {
        onSecureConnected();
    }

    void onRedirect(String host);

    void onError(StatusCodeWithFlag status);

    void onDisconnected(CommunicationFailure failure, Connection connection);

    void onStatusMessage(String status);

    void onDataReady();
}
