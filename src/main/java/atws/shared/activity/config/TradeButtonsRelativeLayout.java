/*
 * Settings row layout that overrides InfoButtonLayout's two hooks to return the string resource
 * StringRes.TRADE_BUTTON_SELL_BUY_HELP and the dialog id 136, with both constructors only
 * forwarding to the superclass.
 */
package atws.shared.activity.config;

import android.content.Context;
import android.util.AttributeSet;

import atws.shared.AppResources.StringRes;

public class TradeButtonsRelativeLayout extends InfoButtonLayout {
    @Override
    int getMessageId() {
        return StringRes.TRADE_BUTTON_SELL_BUY_HELP;
    }

    @Override
    int getDialogId() {
        return 136;
    }

    public TradeButtonsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TradeButtonsRelativeLayout(Context context) {
        super(context);
    }
}
