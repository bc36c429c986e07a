/*
 * Shows the screen for editing FYI notification settings. Create and resume both finish the
 * activity when the app host reports that settings are restricted. Otherwise create sets the
 * layout, gets the presenter through getDefaultState, restores the show-reason flag and builds the
 * FyiSettingsController. The back key, back press and toolbar navigation all go to
 * settingsController.onDestroy instead of the default back handling. A received configuration and
 * each resume both call settingsController.onResume.
 */
package atws.activity.fyi;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;

import app.LogUtils;

import atws.activity.base.BaseActivity;
import atws.app.AppRegistry;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.BaseSubscription.SubscriptionKey;
import atws.shared.app2.ComponentLocator;
import atws.shared.fyi.FyiListView;
import atws.shared.fyi.FyiPresenter;
import atws.shared.fyi.FyiSettingsController;
import atws.shared.fyi.FyiSettingsSubscriptionLogic.FyiConfigurationData;
import atws.shared.gcm.GcmAvailability;

public class FyiSettingsActivity extends BaseActivity<FyiSettingsPresenter> implements FyiListView {

    private FyiSettingsPresenter settingsPresenter;

    private FyiSettingsController settingsController;
    /**
     * Saved under "show reason" in onSaveState and read back in onCreateGuarded, so it survives
     * recreation.
     */
    private boolean showReason = false;

    @Override
    protected boolean usesCustomTheme() {
        return true;
    }

    @Override
    protected int getTitleLayoutId() {
        return R.layout.window_title_nofyi_back;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown for this screen.
        return false;
    }

    @Override
    public SubscriptionKey getActivityState() {
        return AppRegistry.FyiSettingsKey;
    }

    @Override
    public FyiPresenter getPresenter() {
        return settingsPresenter;
    }

    @Override
    public boolean isShowReason() {
        return showReason;
    }

    @Override
    public void setShowReason(boolean showReason) {
        this.showReason = showReason;
    }

    @Override
    public boolean isConfigured() {
        return false;
    }

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {

        LogUtils.logMessage("FyiSettingsActivity.onCreateGuarded()");

        if (ComponentLocator.getAppHost().isSettingsRestricted()) {
            // In this branch neither the layout nor settingsController is set up; resumeDelegate
            // repeats the check before it uses the controller.
            finish();
            isMenuVisible();
        } else {
            setContentView(R.layout.fyi_settings);

            // Called for its side effect: it sets settingsPresenter before the controller is
            // built, and getPresenter returns that field.
            getDefaultState();

            showReason = savedInstanceState != null && savedInstanceState.getBoolean("show reason", false);

            // The controller gets the saved state so it can restore what saveState wrote into it.
            settingsController = new FyiSettingsController(this, savedInstanceState);

            getToolbar().getNavigationView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    settingsController.onDestroy();
                }
            });
        }
    }

    @Override
    protected BaseSubscription<?> getDefaultState() {
        if (settingsPresenter == null) {
            // Reuses the window component kept from an earlier instance of this screen before
            // creating a new presenter.
            settingsPresenter = getWindowComponent();
        }

        if (settingsPresenter == null) {
            settingsPresenter = new FyiSettingsPresenter(getActivityState());
        }
        return settingsPresenter;
    }

    @Override
    protected void resumeDelegate() {
        LogUtils.logMessage("FyiSettingsActivity.onResumeGuarded()");
        if (ComponentLocator.getAppHost().isSettingsRestricted()) {
            finish();
            isMenuVisible();
        } else {
            super.resumeDelegate();
            settingsController.onResume();
        }
    }

    @Override
    protected void onSaveState(Bundle outState) {
        LogUtils.logMessage("FyiSettingsActivity.onSaveInstanceStateGuarded()");
        outState.putBoolean("show reason", showReason);
        // The controller's state goes into the same bundle, after the show-reason flag and before
        // the superclass saves its part.
        settingsController.saveState(outState);
        super.onSaveState(outState);
    }

    @Override
    public void onConfigReceived(FyiConfigurationData result) {
        LogUtils.logValue("FYI config received in FyiSettingsActivity: " + result, true);
        settingsController.onResume();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        // The back key is consumed by returning true, so the default back handling never runs and
        // leaving the screen is up to settingsController.onDestroy.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            settingsController.onDestroy();
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so this does not finish the activity by itself.
        settingsController.onDestroy();
    }

    @Override
    public void onGcmAvailability(GcmAvailability availability) {
        settingsController.applyPushState(availability);
    }

    @Override
    protected boolean hasNavMenu() {
        return true;
    }
}
