/*
 * Callback that is handed each parsed UserMessage.
 */
package app.fixmsg;

public interface UserMessageListener {
    void onUserMessage(UserMessage userMessage);
}
