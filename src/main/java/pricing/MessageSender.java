package pricing;

import app.LogUtils;

/**
 * Decides whether a contract whose quote comes from a given source may be handed on with a
 * message to the screen that asked for it.
 */
public final class MessageSender {
    private MessageSender() {
    }

    /**
     * Allowed for a known source whose data is neither delayed nor frozen.
     */
    public static boolean isAllowed(String source) {
        return LogUtils.isNotEmpty(source) && !MarketDataAvailability.isDelayedOrFrozen(source);
    }
}
