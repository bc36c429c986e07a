package portfolio;

import app.handlers.AbstractFixHandler;
import commands.Command;
import messages.MessageProxy;
import messages.core.FixTags;

/**
 * Hands the statement body of the reply on: its JSON payload, or its text when it has none.
 */
public class StatementHandler extends AbstractFixHandler implements Command {
    private final StatementCallback callback;

    public StatementHandler(StatementCallback callback) {
        this.callback = callback;
    }

    @Override
    public void handleMessage(MessageProxy msg) {
        String statement = FixTags.jsonPayload.readStringIn(msg.getFields());
        callback.onStatement(statement != null ? statement : FixTags.text.readStringIn(msg.getFields()));
    }

    @Override
    public void handleText(String errorMsg) {
        callback.onError(errorMsg);
    }
}
