package portfolio;

import app.handlers.AbstractFixHandler;
import commands.Command;
import messages.MessageProxy;

/**
 * Parses the rows of each portfolio reply and hands them on, saying whether they are a snapshot.
 */
public class PortfolioHandler extends AbstractFixHandler implements Command {
    private final PortfolioCallback callback;
    private final boolean snapshot;

    public PortfolioHandler(PortfolioCallback callback, boolean snapshot) {
        this.callback = callback;
        this.snapshot = snapshot;
    }

    @Override
    public void handleMessage(MessageProxy msg) {
        callback.onPortfolio(PortfolioSnapshot.parseRows(msg.getFields()), snapshot);
    }

    @Override
    public void handleText(String errorMsg) {
        callback.onError(errorMsg);
    }
}
