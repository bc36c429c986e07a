/*
 * Gives the column chooser's Web-driven fragment its subscription. createSubscription reuses the
 * model registered under WebAppColumnsChooserKey or creates a new one. It then copies the layout
 * id and type from the fragment arguments onto that subscription, so the handshake built later
 * names the right layout.
 */
package atws.activity.columnchooser;

import android.os.Bundle;

import app.LogUtils;

import atws.activity.webdrv.WebDrivenFragment;
import atws.activity.webdrv.WebDrivenSubscription;
import atws.app.AppRegistry;

public class WebAppColumnsChooserFragment<T extends WebAppColumnsChooserSubscription> extends WebDrivenFragment<T> {
    @Override
    protected WebDrivenSubscription createSubscription(Bundle args) {
        WebAppColumnsChooserSubscription subscription = (WebAppColumnsChooserSubscription) lookupModel(
                AppRegistry.WebAppColumnsChooserKey);
        if (subscription == null) {
            subscription = new  WebAppColumnsChooserSubscription(AppRegistry.WebAppColumnsChooserKey);
        }
        Bundle extras = getArguments();
        // Without arguments both values are null; they are still logged and set on the
        // subscription.
        String layoutId = extras != null ? extras.getString("atws.layout_id") : null;
        String layoutType = extras != null ? extras.getString("atws.layout_type") : null;
        LogUtils.logValue(
                String.format("WebAppColumnsChooserFragment.locateOrCreateSubscription: layoutId=%s, layoutType=%s)",
                        layoutId, layoutType), true);

        subscription.setLayoutParams(layoutId, layoutType);
        return subscription;
    }
}
