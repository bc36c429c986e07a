/*
 * A text cell whose content is a link. Each update stores the record's label and the normalized
 * link text, and a click opens the BBO exchanges dialog on the current activity with those stored
 * values.
 */
package atws.shared.ui.table;

import android.view.View;
import atws.shared.activity.snapshot.BboExchangesDialog;
import atws.shared.app2.ComponentLocator;
import app.LogUtils;
import pricing.CachedRecord;
import pricing.MarketRecord;

public abstract class LinkCellColumn extends AbstractTextCell {
    private String linkText;
    private String linkSymbol;

    public LinkCellColumn(View v, int i, int k) {
        super(v, i, k);
    }

    @Override
    protected boolean hasClickAction() {
        return true;
    }

    @Override
    protected Runnable getClickAction() {
        // The fields are read when the click runs, so the dialog shows the values from the last
        // update.
        return new Runnable() {
            @Override
            public void run() {
                BboExchangesDialog.show(ComponentLocator.getCurrentActivityInstance(), linkSymbol, linkText);
            }
        };
    }

    @Override
    protected String onFlagChanged(CachedRecord cachedRecord) {
        // For other record types, the symbol from the previous update is kept.
        if (cachedRecord instanceof MarketRecord) {
            linkSymbol = ((MarketRecord) cachedRecord).getLabel();
        }
        linkText = LogUtils.normalizeText(getLinkText(cachedRecord));
        return linkText;
    }

    protected String getLinkText(CachedRecord cachedRecord) {
        return null;
    }
}
