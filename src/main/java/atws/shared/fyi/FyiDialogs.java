package atws.shared.fyi;

import android.app.Activity;
import android.support.v4.app.DialogFragment;

/**
 * Opens the FYI, bulletin and push message screens and keeps the bulletin dialog of an activity
 * up to date.
 */
public interface FyiDialogs {

    void hideBulletinDialog(Activity activity);

    void onBulletinsUpdated(Activity activity);

    /**
     * Opens whichever list has something pending: push messages, then bulletins, then FYIs.
     * @return true when a screen was opened
     */
    boolean openFyiMenu();

    void openFyiScreen(Activity activity, boolean expandLatestUnread);

    void openBulletinScreen(Activity activity, int orderId);

    void openTwsPushMessages(Activity activity, boolean expandLatestUnread);

    DialogFragment createBulletinDialog();

    /** The help (bulletin) screen; orderId -1 opens it without an order. */
    default void openHelp(Activity activity, int orderId) {
        openBulletinScreen(activity, orderId);
    }
}
