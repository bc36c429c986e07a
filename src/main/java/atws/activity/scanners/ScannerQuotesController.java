/*
 * Connects a scanner table screen to the lifecycle of a ScannerActivity: binding runs startScanner
 * and unbinding runs stopScanner, each doing its own step on the activity before handing over to
 * the base binder. Subscribing calls onShow on the screen before the base subscription starts, and
 * unsubscribing ends the base subscription before onHide. Expanded-row data goes through the
 * ExpandedRowSubscription built by newStateHolder, which getHeader hands out to list code. Error
 * items from setItems and the refresh after resubscribe reach the activity only while one is
 * bound.
 */
package atws.activity.scanners;


import app.LogUtils;

import app.session.ServerRecord;

import atws.app.AppRegistry;
import atws.shared.activity.base.ActivityStateHolder;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.ExpandedRowSubscription;
import atws.shared.activity.base.KeyedSubscriber;
import atws.shared.activity.scanner.ListPresenter;
import atws.shared.activity.scanner.ScannerTableScreen;

import contract.ComboContract;

import java.util.Arrays;

/**
 * Controller for the quotes of a scanner.
 */
public class ScannerQuotesController extends ActivityStateHolder<ScannerActivity, ComboContract, ServerRecord> implements ListPresenter {

    private ScannerTableScreen quotesSubscription;

    ScannerQuotesController(final ScannerTableScreen quotesSubscription, BaseSubscription.SubscriptionKey key) {
        super(key);
        this.quotesSubscription = quotesSubscription;
        // The controller is registered with AppRegistry as soon as it is built, before any
        // activity binds.
        AppRegistry.addSubscription(this);
    }

    @Override public ScannerTableScreen getSpec() {
        return quotesSubscription;
    }

    @Override protected void onUnbindActivity(ScannerActivity a) {
        stopScanner(a);
    }

    @Override protected void onBindActivity(ScannerActivity a) {
        startScanner(a);
    }

    @Override public ExpandedRowSubscription<ScannerActivity> getHeader() {
        // The raw cast relies on the state holder being the ExpandedRowSubscription that
        // newStateHolder creates.
        return (ExpandedRowSubscription) getStateHolder();
    }

    @Override public void setItems(String[] items) {
        LogUtils.logFailure("Failed to receive scanner quotes!" + Arrays.toString(items));
        ScannerActivity a = getHost();
        // getHost is null while no activity is bound; then the failure is only logged.
        if (a != null) {
            a.setErrorItems(items);
        }
    }

    protected void startScanner(ScannerActivity scanner) {
        // The activity is prepared before the base binding runs.
        scanner.getActiveActivity();
        super.onBindActivity(scanner);
    }

    protected void stopScanner(ScannerActivity scanner) {
        // The default adapter is put back on the activity before the base unbinding runs.
        scanner.bindDefaultAdapter();
        super.onUnbindActivity(scanner);
    }

    @Override protected void subscribe() {
        final ScannerTableScreen screen = quotesSubscription;
        screen.onShow();
        super.subscribe();
        AppRegistry.addSubscription(this);
        LogUtils.logValue("Scanner quotes subscribed", true);
    }

    @Override protected void unsubscribe() {
        super.unsubscribe();
        quotesSubscription.onHide();
        LogUtils.logValue("Scanner quotes unsubscribed", true);
    }

    @Override public void resubscribe() {
        super.resubscribe();
        ScannerActivity activity = getHost();
        if (activity != null) {
            activity.refreshScanners();
        }
    }

    protected void pauseScanner(ScannerActivity scanner) {
        quotesSubscription.onHide();
    }

    @Override protected KeyedSubscriber<ScannerActivity, ComboContract,ServerRecord> newStateHolder() {
        return new ExpandedRowSubscription<ScannerActivity>(this);
    }
}
