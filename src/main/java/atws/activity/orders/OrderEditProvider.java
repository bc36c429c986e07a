/*
 * Adapts the order edit activity to the DialogActivityContract interface, holding no state beyond
 * the activity reference. Most methods forward to a single activity, order panel, controller or
 * subscription call, often under a different name. For example, hideKeyboard scrolls the order
 * panel to the bottom and validate resets after preview. Before changing either side, check the
 * mapping here. setPreviewDetails and setText post their work to the UI thread through
 * runOnUiThread.
 */
package atws.activity.orders;

import app.order.ContractDetails;
import app.order.OrderChangeType;
import app.order.OrderRulesResponse;
import app.order.callback.OrderPreviewMessage;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import app.LogUtils;

import app.allocation.Account;

import alerts.AlertInfo;

import atws.shared.activity.orderentry.DialogActivityContract;
import atws.shared.activity.orderentry.OrderEntryDataHolder;
import atws.shared.activity.mta.MtaNotificationsPanel;
import atws.shared.state.StateListener;

import messages.InvalidDataException;

import pricing.MarketRecord;

/**
 * Just wrapper to adopt {@link atws.activity.orders.OrderEditActivity}
 * for {@link atws.shared.activity.orderentry.DialogActivityContract} interface.
 */
public class OrderEditProvider implements DialogActivityContract {

    private final OrderEditActivity activity;

    /**
     * Package-private; OrderSubscription creates one in its constructor and a fresh one each time
     * an activity is bound.
     */
    OrderEditProvider(OrderEditActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSubmit() {
        activity.postRefresh();
    }

    @Override
    public void reset() {
        activity.clearTransmitLock();
    }

    @Override
    public StateListener getQuantityModel() {
        // The activity itself is the quantity listener, while the price listener is a separate
        // object from getOrderListener.
        return activity;
    }

    @Override
    public StateListener getPriceModel() {
        return activity.getOrderListener();
    }

    @Override
    public void setFieldChar(OrderRulesResponse capPrice, char keyCode) {
        activity.onOrderRules(capPrice, keyCode);
    }

    @Override
    public void refresh() {
        activity.updateButtons();
    }

    @Override
    public void validate() {
        activity.resetAfterPreview();
    }

    @Override
    public void showPreview() {
        activity.showSliders();
    }

    @Override
    public void hideKeyboard() {
        activity.getOrderPanel().scrollToBottom();
    }

    @Override
    public void setOrderId(Long orderId) {
        activity.onOrderPlaced(orderId);
    }

    @Override
    public void setPreset(AlertInfo presetAlert) {
        // This call does not touch the activity; the alert's default conditions are added through
        // the notifications panel's static helper.
        MtaNotificationsPanel.addDefaultConditions(presetAlert);
    }

    @Override
    public View findViewById(int rtsLayoutId) {
        return activity.findViewById(rtsLayoutId);
    }

    @Override
    public Activity getActivity() {
        return activity;
    }

    @Override
    public char getKeyChar() {
        return activity.getOrderSide();
    }

    @Override
    public String getFieldText() {
        // Returns the same fixed text on every call, whatever the activity's state.
        return "o";
    }

    @Override
    public void setTifConflict(OrderEntryDataHolder.TifConflictHolder conflict) {
        activity.reviewOrder(conflict);
    }

    @Override
    public MarketRecord getSettings() {
        return activity.getContract();
    }

    @Override
    public ViewGroup getContainer() {
        // No container is supplied, so callers always receive null.
        return null;
    }

    @Override
    public void submit() {
        OrderSubscription subscription = activity.getOrderSubscription();
        // Without an order subscription the preview request is dropped and only a failure is
        // logged.
        if (subscription != null) {
            subscription.requestOrderPreview();
        } else {
            LogUtils.logFailure("OrderEditProvider: failed to request Order Preview since no order subscription " +
                    "available.");
        }
    }

    @Override
    public void setPreviewDetails(final OrderPreviewMessage.OrderPreviewDetails details) {
        // applyPreview is posted to the UI thread; details is final so the runnable can capture
        // it.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.applyPreview(details);
            }
        });
    }

    @Override
    public ContractDetails buildOrder(boolean b) throws InvalidDataException {
        return activity.buildOrder(b);
    }

    @Override
    public OrderRulesResponse getField() {
        return activity.getOrderController().getOrderRules();
    }

    @Override
    public void applyEdit(OrderChangeType type) {
        activity.launchInstanceEdit(type, false);
    }

    @Override
    public void setPrice(Double price) {
        activity.setLimitPrice(price);
    }

    @Override
    public Account getDialogHost() {
        return activity.getOrderPanel().getCurrentAccount();
    }

    @Override
    public void setAccount(Account account) {
        // Uses the OrNull getter, so when no controller exists the account change is skipped
        // without a log.
        OrderSubscription subscription = activity.getOrderControllerOrNull();
        if (subscription != null) {
            subscription.changeAccount(account);
        }
    }

    @Override
    public void setText(final String text) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The text is posted to the UI thread and dropped if the activity has no order
                // panel at that moment.
                OrderEntryDataHolder drawer = activity.getOrderPanel();
                if (drawer != null) {
                    drawer.setText(text);
                }
            }
        });
    }

    @Override
    public void setEnabled(boolean b) {
        activity.openTradingSettingsFor(b);
    }

    @Override
    public void onPause() {
        // onPause and openDecisionMakers both open the default trading settings, and onStop and
        // onPresetClicked both show the preset error.
        activity.openTradingSettingsDefault();
    }

    @Override
    public void clearErrors() {
        activity.showMidPriceHelp();
    }

    @Override
    public void onStart() {
        activity.showMidPriceHelpSheet();
    }

    @Override
    public void onStop() {
        activity.showPresetError();
    }

    @Override
    public void openDecisionMakers() {
        activity.openTradingSettingsDefault();
    }

    @Override
    public void onPresetClicked() {
        activity.showPresetError();
    }

    @Override
    public boolean isOrderPresetsPartial() {
        return activity.hasOrderErrors();
    }

    @Override
    public boolean isReadOnly() {
        // Read-only status is taken from whether the activity allows a preset to be applied.
        return activity.isPresetAppliedAllowed();
    }

}
