package accounts;

import app.allocation.AllocationAccounts;
import app.handlers.AbstractFixHandler;
import commands.Command;
import messages.MessageProxy;

/**
 * Parses an account data reply into its rows and hands them to the callback.
 */
public class AccountDataHandler extends AbstractFixHandler implements Command {
    private final AccountDataCallback callback;

    public AccountDataHandler(AccountDataCallback callback) {
        this.callback = callback;
    }

    @Override
    public void handleMessage(MessageProxy msg) {
        callback.onSuccess(new AllocationAccounts(msg));
    }

    @Override
    public void handleText(String errorMsg) {
        callback.onFailure(errorMsg);
    }
}
