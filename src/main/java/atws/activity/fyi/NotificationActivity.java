/*
 * Hosts the notification center fragment and passes it the launch extras. Create finishes early,
 * with a toast, when there is no paid account, or silently when a system notification opens it
 * while the order edit screen is current. Otherwise it wires the toolbar configure button to open
 * the settings screen unless settings are restricted. New intents go to the fragment's
 * refreshFromExtras, bulletin callbacks refresh its tab titles, and the fragment supplies the
 * subscription this activity exposes.
 */
package atws.activity.fyi;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import app.LogUtils;

import atws.activity.base.DialogFragmentHost;
import atws.activity.base.FragmentHostActivity;
import atws.activity.base.LegacyViewCallbacks;
import atws.activity.orders.OrderEditActivity;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.Marker;
import atws.shared.activity.pageconfig.PageConfigMenuItem;
import atws.shared.activity.pageconfig.MenuItemsProvider;
import atws.shared.app.CrashHandler;
import atws.shared.app2.ComponentLocator;
import atws.shared.bulletin.BulletinsHandler;
import atws.shared.fyi.FyiListLogic;
import atws.shared.lang.ResourceLookup;
import pricing.TradingControl;

import java.util.ArrayList;
import java.util.List;

public class NotificationActivity extends FragmentHostActivity implements LegacyViewCallbacks, Marker, MenuItemsProvider {

    private View configureButton;

    @Override
    protected boolean usesCustomTheme() {
        return true;
    }

    @Override
    protected int getTitleLayoutId() {
        return R.layout.window_title_fyi;
    }

    @Override
    protected boolean allowsMaxWidth() {
        return false;
    }

    @Override
    public boolean isConfigured() {
        return false;
    }

    @Override
    protected DialogFragmentHost createFragment() {
        NotificationFragment f = new NotificationFragment();
        // The launch extras become the fragment's arguments, and NotificationFragment hands its
        // launch intent's extras on to each child page.
        f.setArguments(getIntent().getExtras());
        return f;
    }

    @Override
    protected void checkPendingLogId(Bundle savedInstanceState) {
        // Uses the same flag FyiFragment writes on save; only a fresh start hands the intent's log
        // id to TradingControl.
        boolean cleanupIntent = savedInstanceState != null && savedInstanceState.getBoolean("clear_input_intent", false);
        if (!cleanupIntent) {
            TradingControl.getInstance().setPendingLogId(FyiListLogic.getLogId(this));
        }
    }

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        // The order edit check runs only when there is a paid account; if either check finishes
        // the activity, super is not called and no fragment or button is set up.
        if (!finishIfNotPaidAccount() && !finishIfOpenedFromOrderEdit()) {
            super.onCreateGuarded(savedInstanceState);

            configureButton = getToolbar().findViewById(R.id.configure);
            if (configureButton != null) {
                configureButton.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View view) {
                        // When settings are restricted the button opens nothing and only
                        // isMenuVisible is called.
                        if (ComponentLocator.getAppHost().isSettingsRestricted()) {
                            isMenuVisible();
                        } else {
                            Intent intent = new Intent(NotificationActivity.this, ComponentLocator.getComponentHost().getSettingsClass());
                            startActivity(intent);
                        }
                    }
                });
            }
        }
    }

    @Override
    protected void onLoginRequired() {
        // Only a launch from a system notification restarts the app with a delay; any other launch
        // needing login does nothing here.
        if (FyiListLogic.isFromSystemNotify(getIntent())) {
            CrashHandler.getInstance().restartAppWithDelay(true, false);
            Log.i("aTws", "FyiActivity finished to start LauncherActivity with FYI intent" + getIntent());
        }
    }

    private boolean finishIfNotPaidAccount() {
        boolean rv = false;
        if (!ComponentLocator.getAppHost().hasPaidAccount()) {
            Toast.makeText(this, ResourceLookup.getString(R.string.PLEASE_LOGIN_FOR_ACCESS_FYI_NOTIFICATIONS), Toast.LENGTH_LONG).show();
            LogUtils.logVerbose("FyiActivity - finishing, logged in with none-paid account.");
            finish();
            rv = true;
        }
        return rv;
    }

    private boolean finishIfOpenedFromOrderEdit() {
        boolean rv = false;
        boolean isFromOrderEdit = OrderEditActivity.class.equals(ComponentLocator.getCurrentActivityClass());
        // The finish happens only when both hold: the current activity is order edit and the
        // intent came from a system notification.
        if (isFromOrderEdit && FyiListLogic.isFromSystemNotify(getIntent())) {
            LogUtils.logVerbose("FyiActivity: opened from Order Edit screen via systen notification -> stay on current screen OR bring the app to top");
            finish();
            rv = true;
        }
        return rv;
    }

    @Override
    protected BaseSubscription<?> getDefaultState() {
        return getFragmentHost().getContent();
    }

    @Override
    protected void handleNewIntent(Intent intent) {
        ((NotificationFragment) getFragmentHost()).refreshFromExtras(intent.getExtras());
    }

    @Override
    public List<PageConfigMenuItem<? extends Object>> getItems() {
        // Returns a new empty list on each call, so this screen adds no page-config menu items.
        return new ArrayList<PageConfigMenuItem<? extends Object>>();
    }

    @Override
    public void refreshItems() {
    }

    @Override
    public void hideBulletinDialog() {
        refreshTabs();
    }

    @Override public void createSection(BulletinsHandler handler) {
        refreshTabs();
    }

    private void refreshTabs() {
        NotificationFragment f = (NotificationFragment) getFragmentHost();
        // The fragment host can be null before the fragment is created, so the tab refresh is
        // skipped then.
        if (f != null) {
            f.updateTabTitles();
        }
    }
}
