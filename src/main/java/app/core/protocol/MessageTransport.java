package app.core.protocol;

import app.core.model.JsonMessage;
import app.core.model.JsonPropertySetter;

/**
 * Message handler interface for typed JSON messages.
 */
public interface MessageTransport<T> {
    /**
     * Handles one message identified by its id.
     */
    void handle(String messageId, T message);

    /**
     * Handles many messages supplied together.
     */
    void handleBatch(JsonPropertySetter<T> batch);

    void handleRequest(JsonMessage request);

    /**
     * Reports whether this handler can accept messages.
     */
    boolean isReady();
}
