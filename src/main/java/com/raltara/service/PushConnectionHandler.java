package com.raltara.service;

import com.connection.connect.CommunicationFailure;

import java.util.List;

/**
 * Owner of the push channel: holds its connection and state and takes what the dispatcher
 * receives.
 */
public interface PushConnectionHandler {

    PushConnection getPushConnection();

    ConnectionDetails getState();

    /**
     * Starts the channel work once the secure session is up.
     */
    void launch();

    /**
     * The payload of a push message.
     */
    void onLogError(String data);

    /**
     * A text the server sent about the login.
     */
    void onLogMessage(String text);

    void onNsSecureConnectFailed();

    void onStateChanged();

    /**
     * The server ended the channel after logon.
     */
    void onStopped();

    void redirectToPeer(String text);

    /**
     * Ids of the push messages already received, kept across restarts.
     */
    List<String> getEndpoints();

    void setEndpoints(List<String> endpoints);

    void disconnectWithError(CommunicationFailure failure, boolean notify);
}
