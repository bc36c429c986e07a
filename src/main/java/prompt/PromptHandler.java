package prompt;

import app.handlers.AbstractFixHandler;
import commands.Command;
import contract.PromptRequest;
import messages.MessageProxy;

/**
 * Parses the prompts the server asks during a request into a PromptRequest and hands them on; the
 * answer goes back as a PromptRequest built from the prompt's request id.
 */
public class PromptHandler extends AbstractFixHandler implements Command {

    /**
     * Receives each prompt, or the error text.
     */
    public interface Listener {
        void onPrompt(PromptRequest prompt);

        void onError(String error);
    }

    private final Listener listener;

    public PromptHandler(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void handleMessage(MessageProxy msg) {
        listener.onPrompt(new PromptRequest(msg));
    }

    @Override
    public void handleText(String errorMsg) {
        listener.onError(errorMsg);
    }
}
