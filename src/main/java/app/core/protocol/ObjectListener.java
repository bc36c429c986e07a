package app.core.protocol;

import app.core.message.HtmlReply;

/**
 * Object listener that also accepts {@link HtmlReply} callbacks.
 */
public interface ObjectListener extends BaseListener {
    /**
     * Delivers an HTML reply.
     */
    void onObject(HtmlReply val);
}
