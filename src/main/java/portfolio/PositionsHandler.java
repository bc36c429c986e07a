/*
 * Parses each positions reply with the same row parser the portfolio replies use and passes the
 * rows to the callback; server error text goes to onError instead.
 */
package portfolio;

import app.handlers.AbstractFixHandler;
import commands.Command;
import messages.MessageProxy;

/**
 * Parses the position rows of a reply and hands them on.
 */
public class PositionsHandler extends AbstractFixHandler implements Command {
    private final PositionsCallback callback;

    public PositionsHandler(PositionsCallback callback) {
        this.callback = callback;
    }

    @Override
    public void handleMessage(MessageProxy msg) {
        callback.onPositions(PortfolioSnapshot.parseRows(msg.getFields()));
    }

    @Override
    public void handleText(String errorMsg) {
        callback.onError(errorMsg);
    }
}
