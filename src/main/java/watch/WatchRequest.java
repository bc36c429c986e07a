package watch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import messages.Message2;
import messages.core.FixTags;

/**
 * Asks the server for the state of one or more watchlists; each item is sent as its id, name and
 * hash, in list order.
 */
public class WatchRequest extends Message2 {
    private final List<WatchItem> items;

    private WatchRequest(List<WatchItem> items) {
        super("WL");
        this.items = items;
    }

    public static WatchRequest single(WatchItem item) {
        return multiple(Collections.singletonList(item));
    }

    public static WatchRequest multiple(List<WatchItem> items) {
        WatchRequest request = new WatchRequest(new ArrayList<>(items));
        request.assignId();
        return request;
    }

    @Override
    protected void appendBody(StringBuffer msg) {
        for (WatchItem item : items) {
            FixTags.watchlistId.appendString(msg, item.id());
            FixTags.watchlistName.appendString(msg, item.name());
            FixTags.watchlistHash.appendString(msg, item.hash());
        }
    }
}
