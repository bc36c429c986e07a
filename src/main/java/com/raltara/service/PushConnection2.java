/*
 * Message sender bound to a labelled owner connection whose event and sent-message callbacks do
 * nothing.
 */
package com.raltara.service;

import com.connection.connect.Connection;
import com.connection.connect.Message2;
import com.connection.connect.MessageSender;

public class PushConnection2 extends MessageSender {
    public PushConnection2(String label, Connection owner) {
        super(label, owner);
    }

    @Override
    public void onEvent(String text) {
    }

    @Override
    public void onSent(Message2 m) {
    }
}
