/*
 * Hands incoming portfolio messages to a MessageCallback by wrapping each in a UPortfolioResponse.
 * Typed dispatches pass their type string along. DefaultHandler2 behaves the same and is also a
 * StatusHandler.
 */
package app.portfolio;

import app.handlers.AbstractFixHandler;
import app.handlers.JsonResponseHandler;
import app.handlers.NamedCapability;
import app.handlers.StatusHandler;
import messages.MessageProxy;

public class UPortfolioHandler extends AbstractFixHandler implements JsonResponseHandler, NamedCapability {
    private final MessageCallback callback;

    @Override
    protected void handleMessage(MessageProxy message) {
        this.callback.onMessage(new UPortfolioResponse(message));
    }

    /**
     * Plain text bodies are dropped; only parsed messages reach the callback.
     */
    @Override
    protected void handleText(String text) {
    }

    @Override
    protected void dispatchText(String type, MessageProxy message) {
        this.callback.onMessage(type, new UPortfolioResponse(message));
    }

    public UPortfolioHandler(MessageCallback callback) {
        this.callback = callback;
    }

    @Override
    public String getName() {
        return "uportfolio";
    }

    public static class DefaultHandler2 extends UPortfolioHandler implements StatusHandler {
        public DefaultHandler2(MessageCallback callback) {
            super(callback);
        }
    }
}
