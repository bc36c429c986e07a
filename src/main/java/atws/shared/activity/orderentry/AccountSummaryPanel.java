package atws.shared.activity.orderentry;

import android.view.View;
import android.widget.TextView;

import app.allocation.Account;
import atws.shared.AppResources.ViewIds;
import pricing.TradingControl;

/**
 * The class displays summary account information
 */
public class AccountSummaryPanel {

    private final TextView accountView;
    private final TextView buyingPowerView;
    private final TextView positionView;

    public AccountSummaryPanel(View rootView) {
        accountView = (TextView) rootView.findViewById(ViewIds.account_value_id);
        buyingPowerView = (TextView) rootView.findViewById(ViewIds.buying_power_value_id);
        positionView = (TextView) rootView.findViewById(ViewIds.position_value_id);

        // The account name is filled once here; buying power and position start empty until
        // setters are called.
        Account account = TradingControl.getInstance().getAccount();
        if (account != null) {
            // Set account value
            accountView.setText(account.getDisplayName());
        }
        buyingPowerView.setText("");
        positionView.setText("");
    }

    public void setPosition(String value) {
        positionView.setText(value);
    }

    public void setBuyingPower(String value) {
        buyingPowerView.setText(value);
    }


}
