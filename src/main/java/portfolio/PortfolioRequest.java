package portfolio;

import messages.Message2;
import messages.core.FixTags;

/**
 * Requests the portfolio of a positions holder, as a single snapshot or as a subscription, with
 * the data flags saying which columns to send.
 */
public class PortfolioRequest extends Message2 {
    private final Long holderId;
    private final boolean snapshot;
    private final long dataFlags;

    private PortfolioRequest(Long holderId, boolean snapshot, long dataFlags) {
        super("PO");
        this.holderId = holderId;
        this.snapshot = snapshot;
        this.dataFlags = dataFlags;
    }

    public static PortfolioRequest create(Long holderId, boolean snapshot, long dataFlags) {
        PortfolioRequest request = new PortfolioRequest(holderId, snapshot, dataFlags);
        request.assignId();
        return request;
    }

    @Override
    protected void appendBody(StringBuffer msg) {
        if (holderId != null) {
            FixTags.postionsHolderId.appendString(msg, holderId.toString());
        }
        FixTags.snapshotSub.appendString(msg, snapshot ? "1" : "0");
        FixTags.dataFlags.appendLong(msg, dataFlags);
    }
}
