/*
 * Turns a watchlist reply into a WatchItem and its action, and passes both to the WatchCallback
 * given at construction. Error text goes to the same callback's onError.
 */
package watch;

import app.handlers.AbstractFixHandler;
import commands.Command;
import messages.FixFieldMap;
import messages.MessageProxy;
import messages.core.FixTags;

/**
 * Reads the watchlist action and item of a reply and hands them on.
 */
public class WatchHandler extends AbstractFixHandler implements Command {
    private final WatchCallback callback;

    public WatchHandler(WatchCallback callback) {
        this.callback = callback;
    }

    @Override
    public void handleMessage(MessageProxy msg) {
        FixFieldMap fields = msg.getFields();
        WatchItem item = new WatchItem(FixTags.watchlistId.readStringIn(fields),
                FixTags.watchlistName.readStringIn(fields), FixTags.watchlistHash.readStringIn(fields));
        // The action is read on its own and passed beside the item, not stored in it.
        callback.onWatch(FixTags.watchlistAction.readStringIn(fields), item);
    }

    @Override
    public void handleText(String errorMsg) {
        callback.onError(errorMsg);
    }
}
