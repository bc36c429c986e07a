/*
 * Position value row fed from PositionDetails rather than from record binding. bind does nothing,
 * and update sets the contract, the position text and the P&L. The P&L text is filled only in QA
 * mode and is empty otherwise.
 */
package atws.activity.contractdetails2;

import android.view.View;

import atws.activity.contractdetails.PositionViewHolder;
import atws.app.SessionClient;
import atws.shared.persistent.AppPreferences;

import pricing.MarketRecord;
import pricing.TradingControl;
import app.market.PositionDetails;

public class PositionValueRow extends PositionViewHolder {


    public PositionValueRow(View container) {
        super(container);
    }

    /**
     * Left empty so generic record binding cannot overwrite the values written by update.
     */
    @Override
    public void bind(MarketRecord aRecord, int stateToUse) {
        //no-op
    }

    public void update(MarketRecord aRecord, PositionDetails posDetails, int computedDisplayState) {
        setContract(aRecord);
        showPosition(posDetails.getFullPath(), aRecord.isShowChart());
        // The P&L value is chosen by the include-open-position preference and shown only in QA
        // mode. The second argument is true only for a primary record in a session that is not
        // read-only.
        showPnl(
                SessionClient.configureLoginMonitor().isQaMode()
                        ? posDetails.selectLimit(AppPreferences.instance.isPnlIncludeOpenPosition())
                        : "",
                aRecord.isPrimary() && !TradingControl.getInstance().getReadOnlyState().isReadOnly(),
                computedDisplayState,
                aRecord.isShowMarker());
    }

}
