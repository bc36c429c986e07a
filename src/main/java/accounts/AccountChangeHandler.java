package accounts;

import app.handlers.AbstractFixHandler;
import commands.Command;
import messages.MessageProxy;

/**
 * Reports the server's confirmation of an account change, or its error text.
 */
public class AccountChangeHandler extends AbstractFixHandler implements Command {
    private final AccountChangeCallback callback;

    public AccountChangeHandler(AccountChangeCallback callback) {
        this.callback = callback;
    }

    @Override
    public void handleMessage(MessageProxy msg) {
        callback.onChanged();
    }

    @Override
    public void handleText(String errorMsg) {
        callback.onError(errorMsg);
    }
}
