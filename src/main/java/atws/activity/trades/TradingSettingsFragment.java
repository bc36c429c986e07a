/*
 * Supplies the settings screen's subscription. It reuses the one registered under
 * TradingSettingsKey when lookupModel finds it, and creates one otherwise.
 */
package atws.activity.trades;

import android.os.Bundle;

import atws.activity.webdrv.WebDrivenFragment;
import atws.activity.webdrv.WebDrivenSubscription;
import atws.app.AppRegistry;

public class TradingSettingsFragment<T extends WebDrivenSubscription<?>> extends WebDrivenFragment<T> {
    @Override
    protected WebDrivenSubscription createSubscription(Bundle arguments) {
        TradingSettingsSubscription p;
        WebDrivenSubscription lookup = (WebDrivenSubscription) lookupModel(AppRegistry.TradingSettingsKey);
        if (lookup != null) {
            p = (TradingSettingsSubscription) lookup;
        } else {
            p = new TradingSettingsSubscription(AppRegistry.TradingSettingsKey);
        }

        // Both values are written on every call, so a reused subscription takes the current
        // launch's exchange and flag. The flag defaults to false when absent.
        p.setCex(getArguments().getString("atws.activity.conidExchange"));
        p.setChildrenSubscribed(getArguments().getBoolean("atws.activity.trading.settings.oppisim", false));

        return p;
    }
}
