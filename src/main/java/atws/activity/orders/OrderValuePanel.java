/*
 * Order entry header that hides the legs sum once inflated and adds rows of bond issuer fields,
 * filled from a market record. getValueConfig returns the field set for those same issuer fields.
 */
package atws.activity.orders;

import android.app.Activity;
import android.view.View;

import atws.activity.contractdetails2.BondField;
import atws.activity.contractdetails2.BondDataRows;
import atws.shared.ui.OrderEntryHeader;

import marketdata.Flags;
import pricing.MarketRecord;

public class OrderValuePanel extends OrderEntryHeader {

    private BondDataRows valuePanel;

    public OrderValuePanel(Activity activity, View view, int _top, int _loss, String value, boolean _enableScrolling) {
        super(view, _top, _loss, value, _enableScrolling);
        valuePanel = new BondDataRows(activity, getRootView(), BondField.ISSUER_FIELDS, BondDataRows.RowType.VALUE_TYPE);
    }

    @Override
    protected void onInflate() {
        super.onInflate();
        hideLegsSum();
    }

    public void setValueData(MarketRecord _record) {
        // Refreshes every issuer row from the given record.
        if (valuePanel != null) {
            valuePanel.updateRows(_record);
        }
    }

    public Flags getValueConfig() {
        return BondField.toFieldSet(BondField.ISSUER_FIELDS);
    }
}
