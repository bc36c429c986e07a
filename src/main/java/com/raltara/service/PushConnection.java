package com.raltara.service;

import com.connection.connect.Connection;
import com.connection.connect.ConnectionParams;

/**
 * The connection of the push channel.
 */
public abstract class PushConnection extends Connection {

    protected PushConnection(ConnectionParams params, PushConnection previous) {
        super(params, previous);
    }

    /**
     * The parameters of the host currently used.
     */
    public ConnectionParams getParams() {
        return getProfile();
    }
}
