/*
 * Binds the account, buying power, position and two optional margin rows of an order-entry layout
 * to text views, and shows the current account's display name once, at construction. Callers then
 * push preformatted strings through the setters; the panel does no formatting of its own.
 */
package atws.shared.activity.orderentry;

import android.view.View;
import android.widget.TextView;

import app.allocation.Account;
import atws.shared.AppResources.ViewIds;
import atws.shared.R;
import pricing.TradingControl;

/**
 * The class displays summary account information
 */
public class AccountSummaryPanel {

    private final TextView accountView;
    private final TextView buyingPowerView;
    private final TextView positionView;
    private final TextView equityWithLoanView;
    private final TextView excessLiquidityView;

    /**
     * Looks up every view once. The account name comes from the trading control's current account
     * at this moment and is never updated afterwards, so a panel built before an account exists
     * leaves that row untouched.
     */
    public AccountSummaryPanel(View rootView) {
        accountView = (TextView) rootView.findViewById(ViewIds.account_value_id);
        buyingPowerView = (TextView) rootView.findViewById(ViewIds.buying_power_value_id);
        positionView = (TextView) rootView.findViewById(ViewIds.position_value_id);
        // These two rows are optional; a layout without them just does not show the values.
        equityWithLoanView = (TextView) rootView.findViewById(R.id.equity_with_loan_value_id);
        excessLiquidityView = (TextView) rootView.findViewById(R.id.excess_liquidity_value_id);

        Account account = TradingControl.getInstance().getAccount();
        if (account != null) {
            // Set account value
            accountView.setText(account.getDisplayName());
        }
        // Starts both values empty, so no layout text shows before the first setter call.
        buyingPowerView.setText("");
        positionView.setText("");
    }

    public void setPosition(String value) {
        positionView.setText(value);
    }

    public void setBuyingPower(String value) {
        buyingPowerView.setText(value);
    }

    public void setEquityWithLoan(String value) {
        if (equityWithLoanView != null) {
            equityWithLoanView.setText(value);
        }
    }

    public void setExcessLiquidity(String value) {
        if (excessLiquidityView != null) {
            excessLiquidityView.setText(value);
        }
    }


}
