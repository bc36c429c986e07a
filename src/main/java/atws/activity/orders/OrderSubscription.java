/*
 * Holds the order edit screen's subscriptions across activity binds and unbinds. It delegates
 * order, rules, quote, preview and price cap work to one OrderSubscriptionLogic, and keeps a
 * contract orders fragment, a performance details child for combo contracts, and the order chart
 * panel as a child. Binding detaches the old fragment and performance details, then gives the
 * controller a fresh OrderEditProvider and resumes it. subscribe shows contract details and starts
 * the controller, and unsubscribe reverses that. The later methods only forward to earlier ones
 * under the names the order entry screen uses.
 */
package atws.activity.orders;

import app.order.OrderChangeType;
import app.order.OrderDetails;
import app.order.OrderDisplay;
import app.order.OrderRulesResponse;
import app.order.OrdersCommand;
import app.order.OrderRequestCallback;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;

import app.LogUtils;

import app.allocation.Account;

import atws.activity.contractdetails.ContractOrdersFragment;
import atws.activity.performance.PerformanceDetailsSubscription;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.StatefulActivityBinder;
import atws.shared.activity.orderentry.DialogHostActivity;
import atws.shared.activity.orderentry.OrderEntryDataHolder;
import atws.shared.activity.orderentry.OrderSubscriptionLogic;
import atws.shared.activity.orderentry.PriceCapPreset;
import atws.shared.activity.orderentry.SymbolPriceKey;
import atws.shared.activity.orderentry.WarningHandler;
import atws.shared.persistent.MiscUrlStorage;
import atws.shared.state.StateHolder;
import atws.shared.util.ViewUtils;

import contract.ComboContract;

import marketdata.ColumnIds;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pricing.MarketRecord;
import pricing.OrderDisplayHolder;

/**
 * Activity's related subscription implementation.
 */
public class OrderSubscription extends DialogHostActivity<OrderEditActivity> implements WarningHandler {
    /**
     * Built once in the constructor; most methods forward to it, and setStopOnExit, setDropOnExit
     * and setKeepRunning set its exit behaviour.
     */
    private final OrderSubscriptionLogic controller;

    public ContractOrdersFragment getContractDetails() {
        return contractDetails;
    }

    /**
     * Created lazily by loadContractDetails, and only when the read-only state allows it;
     * otherwise it stays null, so callers of the getters must handle null.
     */
    private ContractOrdersFragment contractDetails;

    /**
     * A newly bound screen first drops the views of the previous one, then gets the controller and
     * the panel.
     */
    @Override
    protected void onBindActivity(OrderEditActivity activity) {
        // attachActivity calls the base onBindActivity, so the base binding is done before
        // initActivity resumes the controller with the new activity.
        attachActivity(activity);
        initActivity(activity);
    }

    @Override
    protected void onUnbindActivity(OrderEditActivity activity) {
        // The controller is paused and the panel hidden while the activity is still bound; the
        // base unbind runs last.
        pauseActivity(activity);
        super.onUnbindActivity(activity);
    }

    /**
     * These are the market data field ids requested by the contract orders fragment; each fragment
     * receives a new ArrayList copy rather than this fixed-size shared list.
     */
    private static final List<Integer> FIELD_IDS = Arrays.asList(
            ColumnIds.FIELD_14,
            ColumnIds.FIELD_15,
            ColumnIds.FIELD_16,
            ColumnIds.FIELD_19,
            ColumnIds.FIELD_48,
            ColumnIds.FIELD_51);

    public OrderChartController getOrderPanel() {
        return orderPanel;
    }

    /**
     * Set through setOrderPanel, which also registers it as a child subscription; changeAccount
     * requires it to be set.
     */
    private OrderChartController orderPanel;

    public Runnable getPendingCallback() {
        return pendingCallback;
    }

    public void setPendingCallback(Runnable pendingCallback) {
        this.pendingCallback = pendingCallback;
    }

    private Runnable pendingCallback;

    /** The side the order was opened with; the quantity sent to performance details follows it. */
    private char side;

    /** The record is shared with the screen that opened the order. */
    private boolean sameRecord;

    OrderSubscription(
            OrderEditActivity activity,
            MarketRecord contract,
            char side,
            boolean parent,
            String primaryExchange) {
        // The base class gets the activity's container before the controller exists.
        super(activity.getContainer());
        this.side = side;
        // The controller starts with its own provider for the constructing activity; initActivity
        // replaces it with a new provider on every bind.
        controller = new OrderSubscriptionLogic(this, this, new OrderEditProvider(activity), contract, side, parent,
                primaryExchange);
        // For a combo contract this may create and add the performance details child right away,
        // but it does not activate it; refreshPerformanceDetails does that.
        updatePerformanceDetails();
    }

    private PerformanceDetailsSubscription performanceDetails;

    /**
     * Posts the delayed quantity updates; it is only created alongside performance details for a
     * combo contract, so onQuantityChanged does nothing otherwise.
     */
    private Handler handler2;
    private Runnable quantityRunnable;

    /**
     * Returns true only when this call created the performance details child. The child is made
     * once, for a contract whose source name is allowed and which has a combo contract. Later
     * calls reuse it, update its contract name and replace the handler.
     */
    private boolean updatePerformanceDetails() {
        MarketRecord contract = controller != null ? controller.getContract() : null;
        boolean isNewPerformanceDetails = false;
        if (contract != null && PerformanceDetailsSubscription.isAllowed(contract.getSourceName())) {
            ComboContract comboContract = contract.getComboContract();
            if (comboContract != null) {
                if (performanceDetails == null) {
                    performanceDetails = new PerformanceDetailsSubscription();
                    addChild(performanceDetails);
                    isNewPerformanceDetails = true;
                }
                performanceDetails.setContractName(comboContract.getFullName());
                // A new Handler is made on each call, bound to the looper of the calling thread.
                handler2 = new Handler();
            }
        }
        return isNewPerformanceDetails;
    }

    public void refreshPerformanceDetails() {
        // The host is set and the child activated only for a newly created child, so an existing
        // one keeps its current host and state.
        if (updatePerformanceDetails()) {
            performanceDetails.setHost(getHost());
            performanceDetails.setActive(true);
        }
    }

    public void setStopOnExit(boolean shouldStopOnExit) {
        controller.setStopOnExit(shouldStopOnExit);
    }

    /**
     * The controller restarts so its subscriptions use the new side; setSide further down changes
     * the side without a restart.
     */
    public void setSideAndRestart(char side) {
        this.side = side;
        controller.setSide(side);
        controller.restart();
    }

    public void setDropOnExit(boolean dropOnExit) {
        controller.setDropOnExit(dropOnExit);
    }

    public void setKeepRunning(boolean keepRunning) {
        controller.setKeepRunning(keepRunning);
    }

    public OrderDisplay getOrder() {
        return controller.getOrder();
    }

    @Override
    protected void setRequestState(Long orderId, boolean readOnly) {
        // Subscribes the order first, then creates the contract orders fragment with this id if it
        // is allowed and not made yet.
        controller.subscribeOrder(orderId, readOnly);
        loadContractDetails(orderId);
    }

    @Override
    protected void sendRequest(Long conId, Long orderId, boolean readOnly) {
        controller.subscribeWithParent(conId, orderId, readOnly);
    }

    @Override
    protected void refresh() {
        controller.refreshView();
    }

    protected void initActivity(OrderEditActivity activity) {
        // Each bind wraps the current activity in a new provider before resuming, so controller
        // callbacks reach the activity now bound.
        controller.setView(new OrderEditProvider(activity));
        controller.resume(activity);
        showPanelIfNeeded(activity);

    }

    private void showPanelIfNeeded(OrderEditActivity activity) {
        // The panel is shown only when the activity already has one; the same check guards hiding
        // it.
        if (activity.getOrderPanelOrNull() != null) {
            activity.showPanel();
        }
    }

    private void hidePanelIfNeeded(OrderEditActivity activity) {
        if (activity.getOrderPanelOrNull() != null) {
            activity.hidePanel();
        }
    }

    /**
     * The unbinding pauses the controller and hides the panel, mirroring initActivity.
     */
    protected void pauseActivity(OrderEditActivity activity) {
        controller.pause(activity);
        hidePanelIfNeeded(activity);
    }

    @Override
    protected void subscribe() {
        subscribeContractDetails();
        // Contract details are shown before the controller starts; unsubscribe stops the
        // controller before hiding them.
        controller.start();
        LogUtils.logValue("OrderSubscription subscribed", true);
    }

    @Override
    protected void unsubscribe() {
        // A record shared with the screen that opened the order keeps its market data when the
        // order screen stops.
        if (sameRecord) {
            controller.setKeepRunning(true);
        }
        controller.stop();
        unsubscribeContractDetails();
        LogUtils.logValue("OrderSubscription unsubscribed", true);
    }

    protected void attachActivity(OrderEditActivity activity) {
        // Before the base class binds the new activity, the fragment of the previous screen is
        // detached and the performance details are released. The field is kept, so
        // updatePerformanceDetails reuses the same object.
        if (contractDetails != null) {
            contractDetails.detach();
        }
        if (performanceDetails != null) {
            performanceDetails.detachActivity(activity);
            performanceDetails.release();
        }
        // This calls the base method directly, because this class's own onBindActivity calls
        // attachActivity and would recurse.
        super.onBindActivity(activity);
    }

    protected void requestAccountRules() {
        controller.requestAccountRules();
    }

    @Override
    protected void requestWarnings(Long conId, Long orderId) {
        controller.subscribeAccountRules(conId, orderId);
    }

    @Override
    public void onDialogsShown() {
        // Initial rules are requested when the dialogs appear and handed on once they close.
        controller.requestInitialRules();
    }

    @Override
    public void onDialogsClosed() {
        controller.notifyInitialRules();
    }

    public void requestMtaAlert() {
        controller.requestMtaAlert();
    }

    public OrderRequestCallback getRulesListener() {
        return controller.getRulesListener();
    }

    public OrderRulesResponse getOrderRules() {
        return controller.getOrderRules();
    }

    public PriceCapPreset getPriceCap() {
        return controller.getPriceCap();
    }

    public boolean isRulesReceived() {
        return controller.isRulesReceived();
    }

    public StateHolder getMainSubscription() {
        return controller.getMainSubscription();
    }

    public StateHolder getAuxSubscription() {
        return controller.getAuxSubscription();
    }

    public void setPrice(double price) {
        controller.setPrice(price);
    }

    public void setMainSubscription(StateHolder mainSubscription) {
        controller.setMainSubscription(mainSubscription);
    }

    public void setAuxSubscription(StateHolder auxSubscription) {
        controller.setAuxSubscription(auxSubscription);
    }

    public MarketRecord getContract() {
        return controller.getContract();
    }

    public void setTifConflict(OrderEntryDataHolder.TifConflictHolder tifConflictHolder) {
        controller.setPreviewContext(tifConflictHolder);
    }

    public Dialog createPreviewDialog(OrderEntryDataHolder draw) {
        return controller.createPreviewDialog(draw);
    }

    public String getPreviewMessage() {
        return controller.buildPreviewMessage();
    }

    public void requestOrderPreview() {
        controller.requestOrderPreview();
    }

    public void requestRules(MarketRecord contract, char side, OrderChangeType type) {
        controller.requestRules(contract, side, type);
    }

    public void requestSecondaryRules(OrderChangeType orderChangeType, JSONObject msg) {
        controller.requestSecondaryRules(orderChangeType, msg);
    }

    @Override
    protected void showErrorDialog(OrderDetails details) {
        // The stale preview is cleared after the base class shows the error dialog.
        super.showErrorDialog(details);
        controller.clearPreview();
    }

    @Override
    public void showMessage(String msg2) {
        super.showMessage(msg2);
    }

    @Override
    public void showState(StatefulActivityBinder.BaseState state) {
        // The check is on the state being replaced, not the new one: leaving a message state
        // reopens the order dialog before the base class switches state.
        if (getCurrentState() instanceof StatefulActivityBinder.MessageState) {
            controller.showOrderDialog();
        }
        super.showState(state);
    }

    private void subscribeContractDetails() {
        // The isShown guard keeps a repeated subscribe or a restore from showing the fragment
        // twice.
        if (contractDetails != null && !contractDetails.isShown()) {
            contractDetails.show();
        }
    }

    private void unsubscribeContractDetails() {
        if (contractDetails != null && contractDetails.isShown()) {
            contractDetails.hide();
        }
    }

    void onActivityRestored(OrderEditActivity activity) {
        subscribeContractDetails();
        showPanelIfNeeded(activity);
    }

    ContractOrdersFragment getContractDetailsFor(Long conId) {
        loadContractDetails(conId);
        return contractDetails;
    }

    /**
     * Creates the contract details subscription once, when it is allowed.
     */
    private void loadContractDetails(Long reqConId) {
        // When the read-only state disallows it, nothing is made; an existing fragment is kept
        // even if a different id is passed later.
        if (OrderDisplayHolder.getInstance().getReadOnlyState().isAllowed()) {
            if (contractDetails == null) {
                contractDetails =
                        new ContractOrdersFragment(reqConId, new ArrayList<Integer>(FIELD_IDS)) {
                            @Override
                            protected String getSubscriptionKey() {
                                return "oe" + OrdersCommand.nextCommandId();
                            }
                        };
                // Auto-subscribe is off, so the fragment is shown and hidden only through
                // subscribe, unsubscribe and onActivityRestored here.
                contractDetails.getSubscription().setAutoSubscribe(false);
            }

        }
    }

    @Override
    public void clearPrice() {
        // Clears the controller's preview before the base class clears the price.
        controller.clearPreview();
        super.clearPrice();
    }

    public void onQuantityChanged(final char side, final int quantity) {
        if (handler2 != null) {
            // Each change cancels the pending update and posts a new one 500 ms later, so a burst
            // of changes sends only the last quantity. A side of 'S' sends it negated; for
            // example, 'S' with 10 sends -10.
            handler2.removeCallbacks(quantityRunnable);
            quantityRunnable = new Runnable() {
                @Override
                public void run() {
                    PerformanceDetailsSubscription sub = performanceDetails;
                    try {
                        if (sub != null) {
                            performanceDetails.setQuantity(side == 'S' ? quantity * -1 : quantity);
                        }
                    } catch (JSONException e) {
                        LogUtils.logFailure("Could not send quantityChange message to Performance Details: " + e);
                    }
                }
            };
            handler2.postDelayed(quantityRunnable, 500);
        }
    }

    public void changeAccount(Account account) {
        controller.changeAccount(account);
        // The panel row follows the account the controller now uses.
        orderPanel.setRow(account);
    }

    public void setOrderPanel(OrderChartController drawer) {
        orderPanel = drawer;
        // The panel must also be a BaseSubscription, or this cast throws ClassCastException.
        addChild((BaseSubscription) drawer);
    }

    public void refreshSubscriptions() {
        // The order is resubscribed first; the quotes are then dropped and subscribed again to
        // restart them.
        controller.resubscribeOrder();
        controller.unsubscribeQuotes();
        controller.subscribeQuotes();
    }

    public void setQuotesEnabled(boolean enabled) {
        if (enabled) {
            controller.subscribeQuotes();
        } else {
            controller.unsubscribeQuotes();
        }
        // In both branches the order is resubscribed after the quote change.
        controller.resubscribeOrder();
    }

    public void requestPriceCap() {
        controller.requestPriceCap();
    }

    public void savePriceCapWithoutPreset(SymbolPriceKey key) {
        controller.savePriceCapPreset(key, false);
    }

    public void setPriceCapPreset(SymbolPriceKey key) {
        // Saves the cap for the key, then stores it as a preset with the flag true;
        // savePriceCapWithoutPreset above only makes the preset call, with false.
        controller.savePriceCap(key);
        controller.savePriceCapPreset(key, true);
    }

    // The names the order entry screen uses for the members above.

    public StateHolder getStateHolder() {
        return getMainSubscription();
    }

    public void setStateHolder(StateHolder holder) {
        setMainSubscription(holder);
    }

    public StateHolder getBoundStateHolder() {
        return getAuxSubscription();
    }

    public void bindStateHolder(StateHolder holder) {
        setAuxSubscription(holder);
    }

    public OrderChartController getChartPriceController() {
        return getOrderPanel();
    }

    public void setChartPriceController(OrderChartController controller) {
        setOrderPanel(controller);
    }

    public ContractOrdersFragment getContractOrders() {
        return getContractDetails();
    }

    public OrderDisplay getOrderDisplay() {
        return getOrder();
    }

    public OrderRulesResponse getOrderRulesResponse() {
        return getOrderRules();
    }

    public void showTifConflict(OrderEntryDataHolder.TifConflictHolder holder) {
        setTifConflict(holder);
    }

    public void updateQuantity(char side, int quantity) {
        onQuantityChanged(side, quantity);
    }

    public void refreshOrder(MarketRecord contract, char side, OrderChangeType type) {
        requestRules(contract, side, type);
    }

    public void sendOrderRequest(OrderChangeType type, JSONObject msg) {
        requestSecondaryRules(type, msg);
    }

    /**
     * The warnings of the order preview, as shown to the user.
     */
    public String getWarningMessage() {
        return getPreviewMessage();
    }

    public Dialog createOrderWarningsDialog(OrderEntryDataHolder holder) {
        return createPreviewDialog(holder);
    }

    public PriceCapPreset getPriceCapPresets() {
        return getPriceCap();
    }

    /**
     * Saves the price cap of the key as a preset.
     */
    public void savePriceCapPreset(SymbolPriceKey key) {
        setPriceCapPreset(key);
    }

    /**
     * Uses the price cap of the key for this order only, without saving it as a preset.
     */
    public void applyPriceCapPreset(SymbolPriceKey key) {
        savePriceCapWithoutPreset(key);
    }

    public void setSide(char side) {
        this.side = side;
        controller.setSide(side);
    }

    /** The quantity the order opens with; the performance details follow it. */
    public void setOrderSize(double size) {
        // The size is cut to an int, so 2.7 becomes 2; onQuantityChanged then signs it by the
        // stored side.
        onQuantityChanged(side, (int) size);
    }

    public void setSameRecord(boolean sameRecord) {
        this.sameRecord = sameRecord;
    }

    /** The panel took the new rules: a new order shown is rebuilt from them (a live order's wrapper took them already). */
    public void onRulesApplied() {
        if (!(getOrderDisplay() instanceof OrderDisplay.OrderDisplayWrapper)) {
            controller.processOrderRules();
        }
    }

    public OrderRequestCallback getOrderCallback() {
        return getRulesListener();
    }

    /**
     * Asks for the trade alert (MTA) of this order.
     */
    public void activateTradeAlert() {
        requestMtaAlert();
    }

    public void loadPerformance() {
        refreshPerformanceDetails();
    }

    /**
     * A screen being left stops the order subscription when it exits.
     */
    public void setLeaving(boolean leaving) {
        setStopOnExit(leaving);
    }

    public boolean hasPendingRules() {
        return !isRulesReceived();
    }

    /**
     * Subscribes the order with the given id.
     */
    public void setOrderId(Long orderId, boolean readOnly) {
        setRequestState(orderId, readOnly);
    }

    /**
     * Subscribes the order with the given id and returns the fragment listing its contract's
     * orders, if one was made.
     */
    public ContractOrdersFragment loadOrder(Long orderId) {
        setRequestState(orderId, false);
        return getContractDetails();
    }

    /**
     * An order is about to be sent: the old preview is dropped and the progress state shown until
     * the order callback answers.
     */
    public void prepareOrder() {
        // This calls this class's clearPrice, which also clears the controller's preview.
        clearPrice();
    }

    /**
     * A cancel is about to be sent: the progress state is shown until the order callback answers;
     * the preview stays, as the order itself is unchanged.
     */
    public void prepareCancel() {
        // Calling super skips this class's override, so the controller's preview is not cleared.
        super.clearPrice();
    }

    /**
     * The order carries a note the user must read before it can be sent: it is shown as a message.
     */
    public void setAccount(String orderNote) {
        showMessage(orderNote);
    }

    /**
     * Account data shown again needs fresh account rules; hiding it needs no request.
     */
    public void setAccountDataVisible(boolean visible) {
        if (visible) {
            requestAccountRules();
        }
    }

    /**
     * Opens the mid-price help page, or the mid-price book page when the first cannot be opened.
     */
    public void openMidPriceHelp() {
        ViewUtils.openLink(MiscUrlStorage.getMidPriceMoreUrl(), ViewUtils.getMidPriceBookUrl());
    }
}
