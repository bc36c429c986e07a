/*
 * Screen hosting the MTA alert editor: it owns an MtaPresenter and delegates lifecycle, dialog,
 * key, result and alert events to an MtaDialogController built over that presenter. The presenter
 * comes from the window component when one exists; otherwise it is created for the MTA
 * subscription key, and getDefaultState caches it. Actions such as opening contract search are
 * wrapped in runWhenReady so the controller decides first whether they run.
 */
package atws.activity.mta;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;

import alerts.AlertInfo;

import atws.activity.base.BaseActivity;
import atws.activity.base.MarkerInterface;
import atws.activity.menu.NavMenu;
import atws.activity.menu.PendingActionHost;
import atws.activity.selectcontract.QueryContractActivity;
import atws.app.AppRegistry;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.Marker;
import atws.shared.activity.mta.MtaActivityHost;
import atws.shared.activity.mta.MtaAlertHolder;
import atws.shared.activity.mta.MtaDialogController;

public class MtaActivity extends BaseActivity<MtaPresenter> implements MarkerInterface, PendingActionHost, Marker, MtaActivityHost {
    private MtaPresenter presenter;
    private MtaDialogController mtaHelper;

    @Override
    public BaseSubscription.SubscriptionKey getActivityState() {
        return AppRegistry.MtaKey;
    }

    @Override
    protected boolean usesCustomTheme() {
        return true;
    }

    @Override
    protected void onCreateContent(Bundle ignored) {
        setContentView(R.layout.mta);

        // Must run before the controller is built, because it fills presenter, which the
        // controller receives.
        getDefaultState();

        // When the controller reports the alert ready, navigation goes back through NavMenu with
        // this activity and its menu state.
        mtaHelper = new MtaDialogController(this, presenter) {
            @Override
            protected void onAlertReady() {
                NavMenu.onBackPressed(4, MtaActivity.this, getNavMenuState());
            }
        };
    }


    @Override
    protected void resumeDelegate() {
        super.resumeDelegate();

        mtaHelper.onShow();
    }

    /**
     * The controller writes its state into the bundle before the base class saves.
     */
    @Override
    protected void onSaveState(Bundle b) {
        mtaHelper.onSaveState(b);
        super.onSaveState(b);
    }

    @Override
    protected void recycleRootIfNeeded() {
        super.recycleRootIfNeeded();
        mtaHelper.onHide();
    }


    /**
     * Lazily resolves the presenter: an existing window component wins, otherwise a new
     * MtaPresenter is made for AppRegistry.MtaKey. Later calls return the cached instance.
     */
    @Override
    protected BaseSubscription<?> getDefaultState() {
        if (presenter == null) {
            presenter = getWindowComponent();
        }
        if (presenter == null) {
            presenter = new MtaPresenter(getActivityState());
        }
        return presenter;
    }

    @Override
    public MtaAlertHolder getAlertHolder() {
        // The cast holds because getDefaultState returns the MtaPresenter field, which implements
        // MtaAlertHolder.
        return (MtaAlertHolder) getDefaultState();
    }

    @Override
    public void showAlert(AlertInfo alertInfo) {
        mtaHelper.setAlert(alertInfo);
    }

    @Override
    public void dismissProgress() {
        // Dismissing progress moves the controller on to contract selection.
        mtaHelper.startSelectContract();
    }

    @Override
    protected void handleActivityResult(int requestCode, int resultCode, Intent intent) {
        mtaHelper.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg = mtaHelper.onCreateDialog(id);
        return dlg == null ? super.onCreateDialog(id) : dlg;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Keys the controller consumes report true; any other key goes to the base handling.
        boolean handled = mtaHelper.handleBackKey(keyCode);
        return !handled ? super.onKeyDown(keyCode, event) : handled;
    }

    @Override
    public void runWhenReady(final Runnable action) {
        // The action runs at once only when handleAlert(false, action) returns true; otherwise it
        // is left with the controller.
        if (mtaHelper.handleAlert(false, action)) {
            action.run();
        }
    }

    @Override
    public void refreshUi() {
        mtaHelper.onLoadAlert();
    }


    @Override
    protected void onPause() {
        // The controller's view is torn down before the base pause runs.
        mtaHelper.onDestroyView();
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown.
        return false;
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    /**
     * Search is routed through runWhenReady, so contract search opens only once the controller
     * lets the action run.
     */
    @Override
    protected View.OnClickListener createSearchClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                runWhenReady(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(MtaActivity.this, QueryContractActivity.class);
                        startActivity(intent);
                    }
                });
            }
        };
    }
}
