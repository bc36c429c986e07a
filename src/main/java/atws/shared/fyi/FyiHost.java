package atws.shared.fyi;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import atws.shared.activity.base.BaseSubscription;
import atws.shared.ui.table.ScrollControlListView;

/**
 * The screen that shows the FYI list: its activity, list view and presenter.
 */
public interface FyiHost {

    Activity getHostActivity();

    ScrollControlListView getScrollListView();

    View getRootView();

    FyiLogicBase<? extends Activity> getPresenter();

    /** Id of the notification to open, taken from the launch intent; null when none. */
    String getPendingLogId();

    void updateMenuVisibility();

    /** Reloads the pending notification from the given intent extras. */
    void refreshFromExtras(Bundle extras);

    BaseSubscription getContent();
}
