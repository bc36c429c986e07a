package notifications;

/**
 * Told of each prompt the server asks.
 */
public interface PromptListener {
    void onPrompt(Prompt prompt);
}
