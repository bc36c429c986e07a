/*
 * Connects the scanner list view model to a ScannersListActivity: binding calls onEditPage and
 * subscribes the rows presenter, and unbinding calls onRefresh. Subscribing shows the model and
 * registers with AppRegistry; when ScannerSettings.onComplete() holds it also listens to
 * ScannerCache, and unsubscribing hides the model and removes that listener under the same check.
 * Both connection events re-subscribe the rows presenter. As the Editor, save shows a progress
 * state, discard posts a refresh to the worker subsystem, and setValue shows an error message
 * before finishing the task.
 */
package atws.activity.scanners;


import app.LogUtils;

import app.store.ConnectionListener;

import atws.app.AppRegistry;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.StatefulActivityBinder;
import atws.shared.activity.scanner.Editor;
import atws.shared.activity.scanner.ScannerCache;
import atws.shared.activity.scanner.ScannerListView;
import atws.shared.activity.scanner.ScannerSettings;
import atws.shared.app.WorkerSubsystem;

/**
 * Holds controller for the Scanners list.
 */
public class ScannersListController extends StatefulActivityBinder<ScannersListActivity> implements ConnectionListener, Editor {

    private ScannerListView model;

    /**
     * Used for error messages from setValue.
     */
    private StatefulActivityBinder<ScannersListActivity>.MessageDialogState loader = new MessageDialogState();
    /**
     * Wait state that save shows and the posted refresh resets.
     */
    private StatefulActivityBinder<ScannersListActivity>.WaitState scannerLoader = new WaitState();

    ScannersListController(ScannerListView scannerListView, BaseSubscription.SubscriptionKey key) {
        super(key);
        model = scannerListView;
        AppRegistry.addSubscription(this);
    }

    @Override public ScannerListView getConfig() {
        return model;
    }

    @Override public void setValue(String error) {
        LogUtils.logFailure("Failed to receive scanners!" + error);
        // The error is shown first; finishTask runs only after the message.
        loader.showMessageThen(error, finishTask);
    }

    @Override public void save() {
        scannerLoader.showProgress();
    }

    @Override public void discard() {
        // The refresh runs on the worker subsystem, not in the calling thread.
        WorkerSubsystem.getInstance().post(refreshRunnable);
    }

    @Override protected void onUnbindActivity(ScannersListActivity a) {
        stopList(a);
    }

    @Override protected void onBindActivity(ScannersListActivity a) {
        startList(a);
    }

    protected void startList(ScannersListActivity list) {
        list.onEditPage();
        model.getRowsPresenter().subscribe();
    }

    protected void stopList(ScannersListActivity list) {
        list.onRefresh();
    }

    @Override protected void subscribe() {
        model.onShow();
        AppRegistry.addSubscription(this);
        LogUtils.logValue("Scanners list subscribed", true);
        // The ScannerCache listener is added only under this check; unsubscribe removes it under
        // the same one.
        if (ScannerSettings.onComplete()) {
            ScannerCache.getInstance().addListener(this);
        }
    }

    @Override protected void unsubscribe() {
        model.onHide();
        LogUtils.logValue("Scanners list unsubscribed", true);
        if (ScannerSettings.onComplete()) {
            ScannerCache.getInstance().removeListener(this);
        }
    }

    protected void pauseList(ScannersListActivity list) {
        model.onHide();
    }

    @Override public void onConnected() {
        model.getRowsPresenter().subscribe();
    }

    @Override public void onDisconnected() {
        LogUtils.logFailure("Failed loading cloud scanners");
        // A lost connection is logged, then the rows presenter is subscribed again just as on
        // connect.
        model.getRowsPresenter().subscribe();
    }

    /**
     * Resets the wait state from save, then asks the base binder to re-check its states.
     */
    private final Runnable refreshRunnable = new Runnable() {
        @Override public void run() {
            scannerLoader.reset();
            postCheckStates();
        }
    };
}
