/*
 * Receives the disclaimer answer for the notification type that ItemsCallback found at a given
 * index, then reloads the rows so that the row at that index shows the disclaimer as its summary
 * detail; string answers are logged as failures.
 */
package atws.shared.fyi;

import java.util.List;

import app.LogUtils;
import app.core.message.DisclaimerRequest;
import app.core.message.InternedKey;
import app.core.message.Listener;
import notify.FyiManager;

class DisclaimerCallback implements Listener  {
    final ItemsCallback parent;
    final InternedKey key;
    final List configs;
    final int index;
    DisclaimerCallback(ItemsCallback parent, InternedKey key,List configs, int index) {
        this.parent = parent;
        this.key = key;
        this.configs = configs;
        this.index = index;
    }
    @Override
    public void onIntValue(int val) {
        // NOOP
    }
    @Override
    public void onStringValue(String val) {
        LogUtils.logFailure(val);
    }
    @Override
    public void onMessage(DisclaimerRequest message) {
        // The id FyiManager derives from the message for this key travels through reloadRowsAt and
        // ReloadRowsRunnable to addRow as its expand text.
        String currentId = FyiManager.getDisclaimer(message, key);
        parent.listener.reloadRowsAt(configs, parent.notifications, index, currentId);
    }
}
