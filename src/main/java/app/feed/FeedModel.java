/*
 * Keeps the rows, colors and title of one subscribed feed and reports each change to an
 * AppSession. subscribe sends a request with a MessageHandler that calls back into onUpdate and
 * onError. onUpdate ignores messages until one whose type equals the stored request id arrives,
 * then applies that one and all later ones. applyUpdate resizes the row vector, resolves color
 * keys through a Hashtable shared with every RowView it creates, updates rows in place and passes
 * the touched indices to the handler. Both callbacks dereference handler, so it must be set before
 * replies arrive.
 */
package app.feed;

import app.LogUtils;
import app.ObjectVector;
import messages.Message2;
import messages.MessageParser;
import messages.core.FixTags;
import pricing.TradingControl;

import java.util.Hashtable;

public class FeedModel implements ChevronDrawable {
    /**
     * Latches true on the first accepted update; only reset clears it.
     */
    private boolean active;
    private String requestId;
    AppSession handler;
    private int foreground;
    private int background;
    private String title;
    /**
     * Slots can be null after the vector grows, until a row message fills them.
     */
    private final ObjectVector rows = new ObjectVector(21);
    /**
     * Maps raw color strings to ColorPair; RowView uses the same table for its two-part values, so
     * both kinds of key share one namespace.
     */
    private Hashtable styleCache = new Hashtable();


    public String getTitle() {
        return title;
    }


    public void setHandler(AppSession lst) {
        handler = lst;
    }


    private static TradingControl getConnection() {
        return TradingControl.getInstance();
    }


    @Override
    public void onUpdate(ParsedMessage update) {
        if (active || LogUtils.areEqual(requestId, update.getMsgType())) {
            applyUpdate(update);
            active = true;
        }
    }


    @Override
    public void onError(String err) {
        // Needs a handler, and reset sets it to null.
        handler.onError(err);
    }


    public int getRowCount() {
        return rows.size();
    }


    public RowView getRow(int index) {
        return (RowView) rows.get(index);
    }


    public int getForeground() {
        return foreground;
    }


    public int getBackground() {
        return background;
    }


    public void subscribe(String acct, Integer conid, String exc) {
        // Cancels the previous request while requestId still names it.
        getConnection().cancelRequest(requestId);
        Message2 request = RequestMessage.create(acct, conid, exc);
        MessageHandler feedHandler = new MessageHandler(this);
        // The id is read only after create has assigned it, so onUpdate can match replies against
        // this request.
        requestId = FixTags.requestId.readStringValue(request);
        getConnection().sendRequest(request, feedHandler);
        // a request without conid only ends the current subscription
        if (conid == null) {
            getConnection().cancelRequest(requestId);
            requestId = null;
            // The registered handler routes any later reply back to this model.
            getConnection().registerHandler(new MessageHandler(this));
        }
    }


    /**
     * prices starts true when the message has a type, and is also set when rows shrink or a new
     * RowView is created; layout is set whenever a non-negative count is present, e.g. size 5 with
     * count 3 removes indices 4 and 3, and count 8 grows the vector to 8 with empty slots 5–7.
     */
    private void applyUpdate(ParsedMessage update) {
        boolean title2 = update.getMsgType() != null;
        Integer maxRows = update.getCount();
        boolean prices = title2;
        boolean layout = false;
        if (maxRows != null && maxRows.intValue() >= 0) {
            if (maxRows.intValue() < rows.size()) {
                // Removing from the end keeps the lower indices stable during the loop.
                for (int i = rows.size() - 1; i >= maxRows.intValue(); i--) {
                    rows.removeElementAt(i);
                }
                prices = true;
            }
            if (maxRows.intValue() > rows.size()) {
                rows.setSize(maxRows);
            }
            layout = true;
        }
        String fgKey = update.getForegroundKey();
        if (fgKey != null) {
            // The ColorPair's first value is -1 and unused; only the second holds the parsed
            // color, and a key that is not hex makes parseColor throw.
            RowView.ColorPair pair = (RowView.ColorPair) styleCache.get(fgKey);
            if (pair == null) {
                foreground = RowView.parseColor(fgKey);
                styleCache.put(fgKey, new RowView.ColorPair(-1, foreground));
            } else {
                foreground = pair.getSecond();
            }
        }
        String bgKey = update.getBackgroundKey();
        if (bgKey != null) {
            RowView.ColorPair bPair = (RowView.ColorPair) styleCache.get(bgKey);
            if (bPair == null) {
                background = RowView.parseColor(bgKey);
                styleCache.put(bgKey, new RowView.ColorPair(-1, background));
            } else {
                background = bPair.getSecond();
            }
        }
        if (update.getTitle() != null) {
            title = update.getTitle();
        }
        ObjectVector rawRows = MessageParser.splitRepeatingGroup(FixTags.rowNumber.getTag(), update);
        int hlIdx = -1;
        int[] rowIds = new int[rawRows.size()];
        int rowCount = 0;
        for (int r = 0; r < rawRows.size(); r++) {
            Message2 rowMsg = (Message2) rawRows.get(r);
            int rowIdx = FixTags.rowNumber.readIntegerValue(rowMsg);
            // Row numbers outside the current size are dropped and not reported.
            if (rowIdx < 0 || rowIdx >= rows.size()) {
                continue;
            }
            // If several rows carry focus, the last one in the message wins; -1 means none.
            hlIdx = FixTags.hasFocus.readBooleanValue(rowMsg) != null && FixTags.hasFocus.readBooleanValue(rowMsg).booleanValue() ? rowIdx : hlIdx;
            rowIds[rowCount++] = rowIdx;
            if (layout) {
                RowView existing = (RowView) rows.get(rowIdx);
                if (existing != null) {
                    existing.update(rowMsg);
                } else {
                    rows.setElementAt(new RowView(rowMsg, styleCache), rowIdx);
                    prices = true;
                }
            } else {
                // Without a layout change, an empty slot is not filled, though its index is still
                // reported.
                RowView rw = (RowView) rows.get(rowIdx);
                if (rw != null) {
                    rw.update(rowMsg);
                }
            }
        }
        // Trims the unused tail, e.g. 4 row groups with one out of range leave an array of length
        // 3.
        if (rowCount < rowIds.length) {
            int[] validIds = new int[rowCount];
            System.arraycopy(rowIds, 0, validIds, 0, rowCount);
            rowIds = validIds;
        }
        handler.onRowsUpdated(rowIds, layout, title2, hlIdx, prices);
    }


    /**
     * Rows stay in the vector but each is cleared to its default style; the title and colors are
     * kept, and the open request is not cancelled.
     */
    public void reset() {
        handler = null;
        active = false;
        requestId = null;
        for (int i = 0; i < rows.size(); i++) {
            RowView row = (RowView) rows.get(i);
            if (row != null) {
                row.update(null);
            }
        }
    }
}
