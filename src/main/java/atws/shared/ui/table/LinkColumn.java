/*
 * An order text cell shown as a link. Each update stores the order side as the dialog id, together
 * with the normalized link text, and a click opens the BBO exchanges dialog with them.
 */
package atws.shared.ui.table;

import android.view.View;
import atws.shared.activity.snapshot.BboExchangesDialog;
import atws.shared.app2.ComponentLocator;
import app.LogUtils;
import app.market.Order;

public abstract class LinkColumn extends OrderColumn.TextCell {
    private String linkText;
    private String linkId;

    public LinkColumn(View v, int i, int k) {
        super(v, i, k);
    }

    @Override
    protected boolean hasClickAction() {
        return true;
    }

    @Override
    protected Runnable getClickAction() {
        return new Runnable() {
            @Override
            public void run() {
                BboExchangesDialog.show(ComponentLocator.getCurrentActivityInstance(), linkId, linkText);
            }
        };
    }

    @Override
    protected String getOrderText(Order order) {
        // Set on every update, so a click uses the side of the order shown last.
        linkId = order.getSide();
        linkText = LogUtils.normalizeText(getLinkText(order));
        return linkText;
    }

    protected String getLinkText(Order order) {
        return null;
    }
}
