/*
 * Runs the data side of an order entry screen for one contract and side. It requests order rules,
 * builds the displayed order from them, and keeps market data, quote, order status and order
 * notice subscriptions open between start and stop. It also runs order previews, the MTA alert,
 * and price-cap requests, each shown through a progress or action state owned by the host. Rule
 * responses pass through the worker subsystem and then a host task before they change the shared
 * orderRules and order fields. resume/pause attach and detach view listeners; start/subscribe and
 * stop open and close the subscriptions.
 */
package atws.shared.activity.orderentry;

import android.app.Activity;
import android.app.Dialog;
import android.widget.Toast;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import messages.InvalidDataException;
import messages.core.FixTags;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import alerts.AlertCallback;
import alerts.AlertHelper;
import alerts.AlertInfo;
import alerts.MtaReportType;
import alerts.SendAlertRequest;
import app.allocation.Account;
import app.allocation.AccountAllocationUpdater;
import app.allocation.AllocationDataHolder;
import app.allocation.AllocationDataListener;
import app.LogUtils;
import app.ObjectVector;
import atws.shared.AppResources;
import atws.shared.activity.alerts.ConditionUtils;
import atws.shared.activity.base.StatefulActivityBinder;
import atws.shared.app.WorkerSubsystem;
import atws.shared.dialog.Dialogs;
import atws.shared.lang.ResourceLookup;
import atws.shared.app2.ComponentLocator;
import atws.shared.persistent.AppPreferences;
import atws.shared.state.StateHolder;
import atws.shared.state.StateListener;
import atws.shared.util.ResultCallback;
import atws.shared.util.ViewUtils;
import contract.SecType;
import marketdata.ColumnIds;
import marketdata.Flags;
import mta.MtaAlertDetails;
import app.order.ContractDetails;
import app.order.DecisionMakerRegistry;
import app.order.MuniComplianceResponse;
import orders.NoticeCallback;
import app.order.OrderChangeType;
import app.order.OrderDisplay;
import app.order.OrderRequest;
import app.order.OrderRequestCallback;
import app.order.OrderRules;
import app.order.OrderRulesCache;
import app.order.OrderRulesResponse;
import app.order.OrderStatusUtils;
import app.order.OrderType;
import app.order.TimeInForce;
import app.order.TimeInForceSpec;
import app.order.callback.OrderCallback;
import app.order.callback.OrderCallbackAdapter;
import app.order.callback.OrderPreviewMessage;
import pricing.MarketRecord;
import pricing.TradingControl;

/**
 * Each instance is bound to one host and one contract for its lifetime. Side, price and the two
 * StateHolder subscriptions can be replaced through setters. The holders must be set before resume
 * or subscribe, which dereference them.
 */
public class OrderSubscriptionLogic  {

    /**
     * Owns every progress state built in the constructor, since they are created as inner
     * instances with host.new.
     */
    final DialogHostActivity<?> host;
    private DialogActivityContract view;

    /**
     * Shown by requestAccountRules; orderRulesTask covers initial and other non-amendment rule
     * requests.
     */
    private StatefulActivityBinder.ProgressState accountRulesTask;
    private StatefulActivityBinder.ProgressState orderRulesTask;
    private SubscriptionTask subscriptionTask;
    private MtaAlertTask mtaTask;
    private StatefulActivityBinder.WarningDialogState errorNotifier;
    private final OrderPreviewTask previewTask;
    /**
     * Covers amendment (secondary) rule requests; its run action finishes the state and refreshes
     * the host.
     */
    private StatefulActivityBinder.ProgressState hourglassTask;
    /**
     * Built only when the read-only state is enabled at construction, otherwise stays null; start
     * checks for null before using it.
     */
    StatefulActivityBinder.ProgressState hourglassRetryTask;
    private StatefulActivityBinder.CancellableWaitState priceCapTask;

    /**
     * Handed to each OrderSubscription created by subscribeOrder.
     */
    private final WarningHandler subscriptionFactory;
    /**
     * Created at most once, by the first subscribeOrder call; stays null until an order id is
     * known.
     */
    private OrderSubscription statusSubscription;

    /**
     * Applied as request presets only for bond contracts; every other security type gets an empty
     * Flags.
     */
    private static final Flags defaultPresets = new Flags(
        ColumnIds.FIELD_15,
        ColumnIds.FIELD_16,
        ColumnIds.FIELD_166,
        ColumnIds.FIELD_18);

    private final MarketRecord contract;
    private StateHolder mainSubscription;
    private StateHolder auxSubscription;
    private final boolean classicMode;
    private char side;
    private Double price;
    private Flags presets;
    /**
     * Id of the outstanding rules request. It is cancelled before a new request is sent and
     * cleared when a result or error arrives.
     */
    private String rulesRequestId;
    private OrderRulesResponse orderRules;
    /**
     * Becomes true only after rules have been applied to a view whose activity is attached.
     */
    private boolean rulesReceived;
    private Long orderId;

    private AllocationDataListener rulesJob;

    /**
     * These three flags together decide the unsubscribe flag in stop. dropOnExit and keepRunning
     * are reset after every stop, while stopOnExit keeps its value.
     */
    private boolean stopOnExit;
    private boolean dropOnExit;
    private boolean keepRunning;

    private OrderEntryDataHolder.TifConflictHolder previewContext;

    /**
     * Cached copy of the last received notice, so resume can put it back on a recreated view.
     */
    private String noticeText = null;
    private PriceCapPreset priceCap;

    private final MarketRecord quoteStream;
    /**
     * Guards quoteStream so subscribeQuotes and unsubscribeQuotes each act only once per
     * transition.
     */
    private boolean quotesSubscribed = false;
    private final String exchange;
    private OrderDisplay order;

    /**
     * Logs the request in verbose mode. A non-empty account string is shown as a message;
     * otherwise the host state is cleared with null.
     */
    private final OrderRequestCallback rulesListener = new OrderRequestCallback() {
        @Override
        public void onRequest(OrderRequest req) {
            String reply = req.getAccount();
            String rt = "requestCancelOrder OK: " + req.getRoute() + ", failureList=" + reply;
            if (LogUtils.isVerbose()) {
                LogUtils.logRecord(rt);
            }

            // The reply string read from getAccount decides between a message and a cleared state.
            if (LogUtils.isNotEmpty(reply)) {
                host.showMessage(rt);
            } else {
                host.showState(null);
            }
        }

        @Override
        public void onError(String msg) {
            LogUtils.logFailure("Order cancel failed: " + msg);
            host.showMessage(msg);
        }
    };

    public MarketRecord getContract() {
        return contract;
    }

    public StateHolder getMainSubscription() {
        return mainSubscription;
    }

    public StateHolder getAuxSubscription() {
        return auxSubscription;
    }

    public OrderRulesResponse getOrderRules() {
        return orderRules;
    }

    public OrderRequestCallback getRulesListener() {
        return rulesListener;
    }

    public boolean isRulesReceived() {
        return rulesReceived;
    }

    public OrderDisplay getOrder() {
        return order;
    }

    public PriceCapPreset getPriceCap() {
        return priceCap;
    }

    public void setMainSubscription(StateHolder k1) {
        mainSubscription = k1;
    }

    public void setAuxSubscription(StateHolder l1) {
        auxSubscription = l1;
    }

    public void setPrice(Double m1) {
        price = m1;
    }

    public void setView(DialogActivityContract f) {
        view = f;
    }

    public void setStopOnExit(boolean h) {
        stopOnExit = h;
    }

    public void setSide(char side) {
        this.side = side;
    }

    public void setDropOnExit(boolean b) {
        dropOnExit = b;
    }

    public void setKeepRunning(boolean isAmend) {
        keepRunning = isAmend;
    }

    private static TradingControl getApp() {
        return TradingControl.getInstance();
    }

    /**
     * classicMode is unboxed when stored, so it must not be null.
     */
    public OrderSubscriptionLogic(
        DialogHostActivity<?> activity,
        WarningHandler subscriptionFactory,
        DialogActivityContract view, MarketRecord contract, char side, Boolean classicMode, String exchange)
    {
        this.host = activity;
        this.subscriptionFactory = subscriptionFactory;
        this.view = view;

        // The states are created first because the hourglass runnable and later methods refer to
        // them.
        accountRulesTask = host.new WaitState();
        orderRulesTask = host.new WaitState();
        subscriptionTask = new SubscriptionTask();

        mtaTask = new MtaAlertTask();
        errorNotifier = host.new WarningDialogState(58, false);
        previewTask = new OrderPreviewTask();

        hourglassTask = host.new ProgressState(
            true,
            new Runnable() {
                @Override
                public void run() {
                    hourglassTask.finish();
                    host.refreshState();
                }
            }
        );

        // In read-only mode, starting the retry state waits for DecisionMakerRegistry to load,
        // then shows the state and calls subscribe.
        if (TradingControl.getInstance().getReadOnlyState().isEnabled()) {
            // A raw host: javac cannot write the signature of an inner class of a captured wildcard type.
            @SuppressWarnings("rawtypes")
            DialogHostActivity rawHost = Objects.requireNonNull(host);
            hourglassRetryTask = rawHost.new WaitState() {
                @Override protected void onStart() {
                    super.onStart();
                    DecisionMakerRegistry.instance.whenLoaded(new Runnable() {
                        @Override public void run() {
                            host.showState(hourglassRetryTask);
                            subscribe();
                        }
                    });
                }
            };
        }

        priceCapTask = host.new CancellableWaitState();

        this.contract = contract;
        this.side = side;
        this.classicMode = classicMode;
        // Selects the request presets once, from the contract's security type code.
        this.presets = SecType.BOND.equals(SecType.fromCode(this.contract.getSecurityType())) ? defaultPresets : new Flags();

        this.exchange = exchange;
        // The host is registered here and again by every subscribe call.
        ComponentLocator.getActivityProvider().addSubscription(this.host);

        quoteStream = TradingControl.getInstance().getQuoteStream(AccountAllocationUpdater.ACCOUNT_KEY_11);
   }

    /**
     * Requires orderRules to be non-null, because getPriceCap is called on it. Picks an account
     * from the exchanges in the rules, logs when it differs from the app default, opens a dialog
     * when the price-cap response carries an error, and then replaces order with a new preview
     * display.
     */
    public void processOrderRules() {
        final Account defaultAccount = getApp().getAccount();
        List<Account> accounts = getAvailableAccounts(orderRules);
        final Account account = selectAccount(accounts, defaultAccount);
        if (!LogUtils.areEqual(defaultAccount, account)) {
            LogUtils.logValue(String.format("OrderSubscriptionLogic.processOrderRules: ignoring default account %s since is of range %s, selecting %s",
                                            defaultAccount, accounts, account), true);
        }

        final MuniComplianceResponse priceCapResponse = orderRules.getPriceCap();
        if (priceCapResponse != null && priceCapResponse.getError() != null) {
            view.getActivity().showDialog(137);
        }

        order = new OrderDisplay.PreviewOrderDisplay(
            orderRules,
            price,
            side,
            classicMode,
            account
        );
    }

    /**
     * provides list of accounts available on exchanges by specified rules
     *
     * @param rules rules
     * @return list of accounts available on exchanges by specified rules
     */
    public static List<Account> getAvailableAccounts(OrderRulesResponse rules) {
        // With null rules, null is passed in place of the exchange list.
        return AllocationDataHolder.queryAllocations(113L, rules != null ? rules.getExchanges() : null);
    }

    /**
     * selects account by the rules
     *
     * @param accounts accounts available by the rules
     * @param defaultAccount the account expected to be selected. all or specific one.
     * @return account to select by the rules
     */
    public static Account selectAccount(List<Account> accounts, Account defaultAccount) {
        // Worked cases: accounts [A, B] with default C gives A; accounts containing ALL give ALL
        // even when the default is listed; an empty list keeps the default.
        Account res = defaultAccount;

        if (!LogUtils.isEmpty(accounts)) {
            if (accounts.contains(Account.ALL)) {
                res = Account.ALL;
            } else if (!accounts.contains(defaultAccount)) {
                res = accounts.get(0);
            }
        }

        return res;
    }

    /**
     * Only the first call has an effect. It records the id, creates the subscription, posts attach
     * to the host task, and replaces order with the subscription's request. It subscribes only
     * while the host is active, forcing a state change if the subscription is already subscribed.
     */
    public void subscribeOrder(Long id, boolean changeSubsState) {
        if (statusSubscription == null) {
            orderId = id;
            statusSubscription = new OrderSubscription(subscriptionFactory, orderId);
            host.postTask(new Runnable() {
                @Override
                public void run() {
                    statusSubscription.attach(view);
                }
            });

            order = statusSubscription.createRequest(orderRules);
            if (host.isActive()) {
                changeSubsState |= statusSubscription.getSubscription().isSubscribed();
                statusSubscription.subscribe(changeSubsState);
            }
        }
    }

    public void subscribeWithParent(Long orderId, Long parentId, boolean needsResubscription) {
        // The parent id is used only when no order id is stored yet and the parent differs from
        // the given id; for example, orderId 5 with parentId 7 subscribes 7.
        if (this.orderId == null && parentId != null && !LogUtils.areEqual(parentId, orderId)) {
            // subscribe for parent order id, if exists
            LogUtils.logValue("Status Subscribtion is starting with Parent ID=" + parentId + " instead of Order ID=" + orderId, true);
            orderId = parentId;
        }
        subscribeOrder(orderId, needsResubscription);
    }

    /**
     * Posted to the host task and skipped when no activity is attached, so a detached view is not
     * reset.
     */
    public void refreshView() {
        host.postTask(new Runnable() {
            @Override
            public void run() {
                if (host.getActivity() != null) {
                    view.reset();
                }
            }
        });
    }

    public void setPreviewContext(OrderEntryDataHolder.TifConflictHolder tif) {
        previewContext = tif;
    }

    /**
     * Rebinds the view's listeners and sources to both holders, reattaches the status
     * subscription, and reapplies any cached notice text.
     */
    public void resume(Activity activity) {
        mainSubscription.setListener(view.getStateListener());
        mainSubscription.setSource(contract);
        
        auxSubscription.setListener(view.getDetailListener());
        auxSubscription.setSource(quoteStream);

        if (statusSubscription != null) {
            statusSubscription.attach(view);
        }

        if (noticeText != null) {
            view.setText(noticeText);
        }
    }

    /**
     * Listeners are nulled so updates stop reaching a paused view. The status subscription is
     * detached from the view but is not unsubscribed here.
     */
    public void pause(Activity activity) {
        mainSubscription.setListener((StateListener) null);
        auxSubscription.setListener((StateListener) null);

        if (statusSubscription != null) {
            statusSubscription.detach();
        }
    }

    /**
     * Subscribing is delayed behind the retry state only when read-only mode is on and that state
     * exists.
     */
    public void start() {
        if (TradingControl.getInstance().getReadOnlyState().isEnabled() && hourglassRetryTask != null) {
            hourglassRetryTask.start();
        } else {
            subscribe();
        }
    }

    /**
     * Rules are requested only when none are held. When rules are enabled in read-only mode, the
     * request waits for the allocation listener to be ready, and any earlier job is cancelled
     * first.
     */
    final void subscribe() {
        if (orderRules == null) {
            if (!getApp().getReadOnlyState().isRulesEnabled()) {
                requestRules(getContract(), side, OrderChangeType.INITIAL);
            } else {
                cancelRulesJob();
                rulesJob = new AllocationDataListener("OrderSubscriptionLogic-OrdRules") {
                    // onReady may fire more than once; getAndSet ensures only the first call sends
                    // the rules request.
                    private final AtomicBoolean started = new AtomicBoolean();

                    @Override protected void onReady() {
                        if (!started.getAndSet(true)) {
                            requestRules(getContract(), side, OrderChangeType.INITIAL);
                        }
                    }
                };
                rulesJob.start();
            }
        }

        contract.subscribe(mainSubscription);
        // Resubscribes the status only when the order is invalid or its label is not a done
        // status.
        if (statusSubscription != null &&
            (!order.isValid() || !OrderStatusUtils.isDoneStatus((String) order.getLabel()))) {
            statusSubscription.subscribe(false);
        }
        // The dialog host is passed as the account for the notice request.
        requestNotice(view.getDialogHost());

        // Quotes are opened here only when the order-edit account data preference is on.
        if (AppPreferences.instance.isOrderEditAccountData()) {
            subscribeQuotes();
        }
        ComponentLocator.getActivityProvider().addSubscription(host);
        LogUtils.logValue("OrderSubscription  subscribed", true);
    }

    /**
     * Stays a no-op until allocations are ready. The flag stays false then, so a later call can
     * still subscribe.
     */
    public void subscribeQuotes() {
        if (!quotesSubscribed && TradingControl.getInstance().getAllocationHolder().isAllocationsReady()) {
            quoteStream.subscribe(auxSubscription, true);
            TradingControl.getInstance().sendOrderSubscription(view.getDialogHost(), quoteStream);
            quotesSubscribed = true;
        }
    }

    public void unsubscribeQuotes() {
        if (quotesSubscribed) {
            quoteStream.unsubscribe(auxSubscription, true);
            TradingControl.getInstance().sendOrderSubscription(view.getDialogHost(), quoteStream);
            quotesSubscribed = false;
        }
    }

    private void requestNotice(Account account) {
        // The explicit exchange takes precedence; otherwise the contract's conidEx keys the notice
        // request.
        TradingControl.getInstance().requestOrderNotice(exchange != null ? exchange : contract.getConidEx(), account, new NoticeCallback() {
            @Override
            public void onReceived(String text) {
                view.setText(text);
                noticeText = text;
            }

            @Override
            public void onFailed(String text) {
                // A failed request clears both the view text and the cached copy, so resume will
                // not show stale text.
                view.setText((String) null);
                noticeText = null;
            }
        });
    }

    /**
     * The flag passed to unsubscribe is (dropOnExit && stopOnExit) || keepRunning by Java
     * precedence. For example, drop true, stop false and keep false gives false. Afterwards,
     * quotes, status, preview, the rules job and the notice request are all closed.
     */
    public void stop() {
        view.validate();
        contract.unsubscribe(
                mainSubscription,
                dropOnExit && stopOnExit || keepRunning);

        unsubscribeQuotes();

        dropOnExit = false;
        keepRunning = false;

        if (statusSubscription != null) {
            statusSubscription.unsubscribe();
        }
        previewTask.cancelPreview();

        cancelRulesJob();

        // Passing a null exchange and null callback stops the notice request made through the same
        // dialog host.
        TradingControl.getInstance().requestOrderNotice(null, view.getDialogHost(), null);

        LogUtils.logValue("OrderSubscription  unsubscribed", true);
    }

    private void cancelRulesJob() {
        if (rulesJob != null) {
            rulesJob.cancel();
            rulesJob = null;
        }
    }

    /**
     * A full stop followed by start, which may be delayed by the read-only retry state.
     */
    public void restart() {
        stop();
        start();
    }

    public void requestRules(MarketRecord contract, char side, OrderChangeType orderChangeType) {
        // Primary requests send the instance presets and no JSON preset.
        requestRulesInternal(contract, side, orderChangeType, null, presets);
    }

    /**
     * Requests rules for a secondary order change.
     *
     * @param orderChangeType type of orderChange
     * @param preset secondary preset
     */
    public void requestSecondaryRules(OrderChangeType orderChangeType, JSONObject preset) {
        // Only amendment types with a non-null preset are sent. Anything else is logged with a
        // stack trace and no request is made. The presets Flags are passed as null here.
        if (!OrderChangeType.isAmendment(orderChangeType)) {
            LogUtils.logError("OrderSubscription invalid non secondary request type! " + orderChangeType, new Exception());
        } else if (preset == null) {
            LogUtils.logError("OrderSubscription null secondary presets JSON! ", new Exception());
        } else {
            requestRulesInternal(getContract(), side, orderChangeType, preset, null);
        }
    }

    /**
     * A null type returns before any progress state starts. Otherwise the matching progress state
     * is shown, the previous request is cancelled, and a new one replaces rulesRequestId.
     */
    private void requestRulesInternal(MarketRecord contract, final char side, final OrderChangeType type, JSONObject preset, Flags presets) {
        if (type == null) {
            LogUtils.logFailure("Order rules request type is null! Cannot request order rules.");
            return;
        }

        final String conidEx = contract.getConidEx();
        LogUtils.logValue("Requesting rules for conidEx=" + conidEx, true);

        requestRulesFor(type);

        getApp().cancelRequest(rulesRequestId);
        rulesRequestId = getApp().requestOrderRules(conidEx, side, buildRequestFlags(type, preset), new app.order.ResultCallback() {
            @Override
            public void onResult(final OrderRulesResponse response) {
                processResult(response);
            }

            // The result is posted to the worker and then to the host task, so every change to
            // orderRules, order and the view happens on the host task.
            private void processResult(final OrderRulesResponse response) {
                // put the task to worker thread
                WorkerSubsystem.getInstance().post(new Runnable() {
                    @Override
                    public void run() {
                        host.postTask(new Runnable() {
                            @Override
                            public void run() {
                                // The change type is applied to the response before it is cached
                                // or merged.
                                response.applyChangeType(type);
                                rulesRequestId = null;
                                LogUtils.logValue("RequestRules OK. conidEx=" + conidEx + "; Response: " + String.valueOf(response), true);
                                // An amendment response that arrives after the hourglass was
                                // closed is dropped and not cached.
                                if (OrderChangeType.isAmendment(type) && !hourglassTask.isShowing()) {
                                    LogUtils.logValue("Ignoring Secondary Order Rules response as user has closed hourglass state.", true);
                                } else {
                                    // Cached under its conidEx even if the side or contract has
                                    // since changed.
                                    OrderRulesCache.put(conidEx, response);
                                    // The response is applied only when both side and contract
                                    // still match. A stale response is only cached, and no
                                    // notification or view update follows.
                                    if (side == OrderSubscriptionLogic.this.side &&
                                        conidEx.equals(getContract().getConidEx())) {

                                        if (orderRules != null) {
                                            orderRules.applyChangeType(type);
                                        }

                                        // Attachment types attach presets, while order-type and
                                        // price-cap changes merge price rules into the current
                                        // rules. Only other types replace orderRules outright.
                                        if (OrderChangeType.isAttachment(type)) {
                                            OrderRules.attachPresets(type, orderRules != null ? orderRules.getPriceRules() : null, response.getPriceRules());
                                        } else if (OrderChangeType.ORDER_TYPE_CHANGE == type) {
                                            OrderRules.mergeFrom(orderRules != null ? orderRules.getPriceRules() : null, response.getPriceRules());
                                        } else {
                                            if (OrderChangeType.isPriceCapChange(type)) {
                                                OrderRules.mergeFrom(orderRules != null ? orderRules.getPriceRules() : null, response.getPriceRules());
                                            } else {
                                                orderRules = response;
                                            }

                                            // A wrapper order receives the raw response and is
                                            // marked stored after a price-cap change. Any other
                                            // order is rebuilt through processOrderRules.
                                            if (order instanceof OrderDisplay.OrderDisplayWrapper) {
                                                final OrderDisplay.OrderDisplayWrapper ow = (OrderDisplay.OrderDisplayWrapper) order;
                                                ow.setRules(response);
                                                if (OrderChangeType.isPriceCapChange(type)) {
                                                    ow.markStored();
                                                }
                                            } else {
                                                processOrderRules();
                                            }
                                        }
                                        notifyRulesReady(type);
                                        // in case ui was detached - we ignore the ui operation
                                        if (host.getActivity() != null) {
                                            // rulesReceived stays false when the activity is
                                            // detached, even though orderRules was updated.
                                            view.applyRules(orderRules, OrderSubscriptionLogic.this.side);
                                            rulesReceived = true;
                                        }
                                    }
                                }
                            }
                        });
                    }
                });
            }

            @Override
            public void onError(final String reason) {
                // The id is cleared on the callback thread; the view refresh is posted to the host
                // task.
                rulesRequestId = null;
                LogUtils.logValue("RequestRules FAIL. conidEx=" + conidEx + "; Reason: " + reason, true);
                host.postTask(new Runnable() {
                    @Override
                    public void run() {
                        if (host.getActivity() != null) {
                            view.refresh();
                        }
                    }
                });
                // An initial-style request for a screen with no order id uses the message variant
                // that takes a callback.
                if (!OrderChangeType.isAmendment(type) && orderId == null) {
                    host.showMessageWithCallback(reason);
                } else {
                    host.showMessage(reason);
                }
            }
        }, presets, Boolean.valueOf(classicMode));
    }

    /**
     * Builds the FG array: JPS always, CLS in classic mode, SCN for amendments. For example,
     * classic mode with an amendment gives ["JPS","CLS","SCN"]. A supplied preset is changed in
     * place. On JSONException null is returned.
     */
    private JSONObject buildRequestFlags(OrderChangeType type, JSONObject preset) {
        JSONObject result = null;
        try {
            result = preset != null ? preset : new JSONObject();
            JSONArray flags = new JSONArray();

            flags.put("JPS");
            if (classicMode) {
                flags.put("CLS");
            }
            if (OrderChangeType.isAmendment(type)) {
                flags.put("SCN");
            }

            result.put("FG", flags);

        } catch (JSONException e) {
            LogUtils.logError(e.getMessage(), e);
            result = null;
        }
        return result;
    }

    public void requestInitialRules() {
        requestRulesFor(OrderChangeType.INITIAL);
    }

    /**
     * Amendment types use the hourglass state; all others use the order-rules wait state.
     */
    public void requestRulesFor(OrderChangeType type) {
        if (!OrderChangeType.isAmendment(type)) {
            orderRulesTask.start();
        } else {
            hourglassTask.start();
        }
    }

    public void requestAccountRules() {
        accountRulesTask.start();
    }

    /**
     * The ids are stored on the task before it starts; run2 then passes them to
     * subscribeWithParent in that order.
     */
    public void subscribeAccountRules(Long parentOrderId, Long accountId) {
        subscriptionTask.setParentId(parentOrderId);
        subscriptionTask.setChildId(accountId);
        subscriptionTask.start();
    }

    private class SubscriptionTask extends StatefulActivityBinder.ActionState {
        private Long parentId;
        private Long childId;

        private void setParentId(Long parentId) {
            this.parentId = parentId;
        }

        private void setChildId(Long childId) {
            this.childId = childId;
        }

        SubscriptionTask() {
            host.super(false);
        }

        /**
         * When the status subscription is already live, the task shows itself. Otherwise it starts
         * the initial rules request, whose completion shows the rules state.
         */
        @Override public void show2() {
            if (host.getActivity() != null) {
                view.setOrderId(orderId);

                if (statusSubscription != null &&
                    statusSubscription.getSubscription().isSubscribed()) {
                    host.showState(this);
                } else {
                    requestInitialRules();
                }
            }
        }

        @Override protected void run2() {
            subscribeWithParent(parentId, childId, true);
        }
    }

    public void notifyInitialRules() {
        notifyRulesReady(OrderChangeType.INITIAL);
    }

    /**
     * Posted to the worker. It shows the progress state for the type only once rules exist and the
     * status subscription is absent or subscribed. Nothing happens when no WorkerSubsystem
     * instance exists.
     */
    public void notifyRulesReady(final OrderChangeType type) {
        final Runnable r = new Runnable() {
            @Override
            public void run() {
                if (orderRules != null && (statusSubscription == null || statusSubscription.getSubscription().isSubscribed())) {
                    if (!OrderChangeType.isAmendment(type)) {
                        host.showState(orderRulesTask);
                    } else {
                        host.showState(hourglassTask);
                    }

                    host.refreshState();
                }
            }
        };

        WorkerSubsystem workerSubsystem = WorkerSubsystem.getInstance();
        if (workerSubsystem != null) {
            workerSubsystem.post(r);
        }
    }

    public void requestMtaAlert() {
        mtaTask.start();
    }

    public void showOrderDialog() {
        view.hideKeyboard();
    }

    public void changeAccount(Account account) {
        view.setText("");
        requestNotice(account);

        quoteStream.unsubscribe(auxSubscription);
        quoteStream.subscribe(auxSubscription);
    }

    public void resubscribeOrder() {
        requestNotice(view.getDialogHost());
    }

    /**
     * Starting this state opens a dialog on the worker and requests the alert. On failure it shows
     * a warning with the request's error message.
     */
    private class MtaAlertTask extends StatefulActivityBinder.ProgressState {
        private MtaAlertDetails mtaRequest = new MtaAlertDetails();

        MtaAlertTask() {
            host.super(false);
        }

        @Override protected void onStart() {
            super.onStart();

            WorkerSubsystem.getInstance().post(new Runnable() {
                @Override public void run() {
                    Dialogs.show(25);

                    mtaRequest.request(
                        new AlertCallback() {
                            @Override public void onSuccess() {
                                processMtaAlert();
                            }

                            @Override public void onFailure() {
                                String errorMessage = mtaRequest.getErrorMessage();
                                LogUtils.logFailure("requestMtaAlert FAIL: " + errorMessage);
                                errorNotifier.showWarning(ResourceLookup.getString(AppResources.StringRes.MTA_ALERT_FAILED), errorMessage);
                            }
                        },
                        false);
                }
            });
        }

        /**
         * The original alert is saved as a condition and the edits go to a copy. Default values
         * are applied only for a new-status alert before any MTA was created. The copy is saved
         * only when its conditions now differ from the original.
         */
        void processMtaAlert() {
            AlertInfo originalAlert = mtaRequest.getAlert();
            ConditionUtils.saveCondition(originalAlert);

            AlertInfo alertx = originalAlert.copy();

            LogUtils.logRecord( "  initialMtaCreated=" + AppPreferences.instance.isMtaCreated() + ", alert status = " + originalAlert.getStatus());
            if (!AppPreferences.instance.isMtaCreated() &&
                AlertHelper.isStatusNew(originalAlert.getStatus())) {
                LogUtils.logRecord("  this is very first MTA alert - apply defaults...");
                view.applyAlert(alertx);
                LogUtils.logRecord( "   alert=" + alertx);
            }

            AlertInfo.AlertCondition tradeCondition = null;
            ObjectVector conditions = alertx.getConditions();
            // Stops at the first condition whose type id equals the PRICE report type.
            for (final Object object : conditions) {
                AlertInfo.AlertCondition condition = (AlertInfo.AlertCondition) object;

                LogUtils.logRecord( "  condition=" + condition);
                if (condition.getType().intValue() == MtaReportType.PRICE.getId()) {
                    LogUtils.logRecord( "   got tradeCondition");
                    tradeCondition = condition;
                    break;
                }
            }

            // Before the default trade condition is appended, the last existing condition is bound
            // to the view's field text so the chain links to it.
            if (tradeCondition == null) {
                int size = conditions.size();
                if (!conditions.isEmpty()) {
                    ((AlertInfo.AlertCondition) conditions.get(size - 1)).setLogicBind(view.getFieldText());
                }

                LogUtils.logRecord("  trade condition not found - adding new one...");
                // The shared default condition object itself is added, not a copy.
                tradeCondition = AlertInfo.defaultCondition;
                conditions.add(tradeCondition);
                LogUtils.logRecord( "   alert=" + alertx);
            }

            if (!ConditionUtils.areConditionsEqual(originalAlert, alertx)) {
                saveMtaAlert(alertx);
            } else {
                LogUtils.logRecord( "  alert was NOT changed, nothing to save");
                host.showState(mtaTask);
            }
        }

        /**
         * Only an alert with an id is sent; without one the state is shown directly. A successful
         * send also records that an MTA has been created.
         */
        void saveMtaAlert(final AlertInfo alert) {
            Long alertId = alert.getAlertId();

            LogUtils.logRecord("  alert was changed (alertId=" + alertId + "), saving...");
            if (alertId != null) {
                final SendAlertRequest sendRequest = new SendAlertRequest();
                sendRequest.send(false, alert, new AlertCallback() {
                    @Override public void onSuccess() {
                        LogUtils.logRecord( "send MtaAlert OK");
                        if (!AppPreferences.instance.isMtaCreated()) {
                            AppPreferences.instance.setMtaCreated(true);
                        }
                        host.showState(mtaTask);
                    }

                    @Override public void onFailure() {
                        String errorMessage = sendRequest.getErrorMessage();
                        LogUtils.logFailure("send MtaAlert FAILED: '" + errorMessage + "' : " + alert);
                        errorNotifier.showWarning(ResourceLookup.getString(AppResources.StringRes.MTA_ALERT_FAILED), errorMessage);
                    }
                });
            } else {
                host.showState(mtaTask);
            }
        }
    }

    /**
     * Allows one preview at a time. inProgressRequest holds the pending request id under
     * previewLock and is cleared on preview, error, send failure or cancel.
     */
    private class OrderPreviewTask extends StatefulActivityBinder.ActionState {

        private String inProgressRequest;
        private final Object previewLock = new Object();

        OrderPreviewTask() {
            host.super(true);
        }

        @Override
        protected void run2() {
            synchronized (previewLock) {
                // A recorded request id means a preview is still pending, so this run returns
                // without sending.
                if (!LogUtils.isEmpty(inProgressRequest)) {
                    LogUtils.logValue(String.format("OrderPreview request was ignored since previews [%s] already in progress.", inProgressRequest), true);
                    return;
                }
            }

            final ContractDetails details;
            try {
                // An invalid order shows the message and clears the preview before returning.
                details = view.buildOrder(false);
            } catch (InvalidDataException e) {
                host.showMessage(e.getMessage());
                view.applyPreview(new OrderPreviewMessage.OrderPreviewDetails());
                LogUtils.logError(String.format("OrderPreview request failed due '%s'", e.getMessage()), e);
                return;
            }

            final OrderPreviewMessage previewMessage = new OrderPreviewMessage();
            details.writeTo(previewMessage);
            //only one preview request at the time is allowed
            inProgressRequest = FixTags.requestId.get(previewMessage);

            final String messageId = TradingControl.getInstance().sendRequest(previewMessage, new OrderCallbackAdapter(new OrderCallback() {
                @Override
                public void onPreview(OrderPreviewMessage.OrderPreviewDetails details) {
                    if (TradingControl.isDebug()) {
                        LogUtils.logValue("OrderPreview data:" + ((details != null) ? details.toString() : "null"), true);
                    }

                    view.applyPreview(details);

                    // Errors are joined with newlines; for example ["a","b"] becomes "a\nb".
                    final List<String> errors = details.getErrors();
                    if (!errors.isEmpty()) {
                        // there could be several errors in the preview
                        final StringBuilder allErrors = new StringBuilder();
                        for (String error : errors) {
                            if (allErrors.length() > 0) {
                                allErrors.append("\n");
                            }
                            allErrors.append(error);
                        }
                        host.showMessage(allErrors.toString());
                    }
                    synchronized (previewLock) {
                        inProgressRequest = null;
                    }
                }

                @Override
                public void onError(String error) {
                    host.showMessage(error);
                    synchronized (previewLock) {
                        inProgressRequest = null;
                    }
                    LogUtils.logFailure(String.format("OrderPreview request failed due '%s'", error));
                }

                // A warning is handled like an error and also clears the preview on the view.
                @Override
                public void onWarning(String error) {
                    onError(error);
                    clearPreview();
                }
            }));

            // An empty message id means the send did not go out. The preview is cleared and
            // inProgressRequest is reset, so a later preview request can be sent.
            if (LogUtils.isEmpty(messageId)) {
                synchronized (previewLock) {
                    inProgressRequest = null;
                }
                view.applyPreview(new OrderPreviewMessage.OrderPreviewDetails());
                LogUtils.logValue("OrderPreview request failed to send, probably not connected yet.", true);
            }
        }

        /**
         * Cancels the pending request, if any, and always resets the id so a new preview can
         * start.
         */
        private void cancelPreview() {
            synchronized (previewLock) {
                if (LogUtils.isNotEmpty(inProgressRequest)) {
                    getApp().cancelRequest(inProgressRequest);
                }
                inProgressRequest = null;
            }
        }

    }

    public void clearPreview() {
        view.applyPreview(new OrderPreviewMessage.OrderPreviewDetails());
    }

    /**
     * Requires previewContext to be set. The allowed type is the first order type in the requested
     * TIF spec, or EMPTY when there is none. An EMPTY conflict type is shown with the
     * empty-order-type string instead of its name.
     */
    public String buildPreviewMessage() {
        final TimeInForceSpec spec = previewContext.getRequestedTif();
        final TimeInForce tif = spec.getTimeInForce();
        final ObjectVector types = spec.getOrderTypes();

        final OrderType allowedOrderType = types.size() > 0 ? (OrderType) types.get(0) : OrderType.EMPTY;
        final OrderType orderTypeRequest = previewContext.getConflictOrderType();
        final String selectedOrderType = LogUtils.areEqual(OrderType.EMPTY, orderTypeRequest) ?
            ResourceLookup.getString(AppResources.StringRes.EMPTY_ORDER_TYPE) :
            orderTypeRequest.getName();

        return String.format(ResourceLookup.getString(AppResources.StringRes.TIF_IS_NOT_PERMITTED_FOR_ORDER_TYPE),
            tif.getDisplayName(),
            tif.getWireName(),
            orderTypeRequest.getAlias(),
            selectedOrderType,
            allowedOrderType.getAlias());
    }

    /**
     * Both buttons apply the same stored TIF conflict, with true for yes and false for no.
     */
    public Dialog createPreviewDialog(final OrderEntryDataHolder holder) {
        final Runnable yesRunnable = new Runnable() {
            @Override
            public void run() {
                holder.applyTifConflict(previewContext, true);
            }
        };
        final Runnable noRunnable = new Runnable() {
            @Override
            public void run() {
                holder.applyTifConflict(previewContext, false);
            }
        };
        return ViewUtils.showConfirmation(view.getActivity(), buildPreviewMessage(),
            AppResources.StringRes.YES,
            AppResources.StringRes.NO,
            yesRunnable, noRunnable);
    }

    public void requestOrderPreview() {
        final OrderDisplay order = getOrder();
        // The label is read only from a valid order, so an invalid order gives null.
        final Object label = order != null && order.isValid() ? order.getLabel() : null;
        // A preview starts when there is no order yet, or when the order's label is not a done
        // status. A null label is ignored. For example, an existing invalid order gives a null
        // label and is only logged.
        if (order == null || label != null && !OrderStatusUtils.isDoneStatus(label.toString())) {
            previewTask.start();
        } else {
            LogUtils.logValue(String.format("OrderSubscriptionLogic ignored to request Order preview since order status is '%s'", label), true);
        }
    }

    /**
     * A cached preset is shown directly. Otherwise a wait state starts and a preset request is
     * sent.
     */
    public void requestPriceCap() {
        if (priceCap != null) {
            view.showPriceCap();
        } else {
            try {
                priceCapTask.start();
                PriceCapGetPresetRequest priceCapRequest =
                    new PriceCapGetPresetRequest(contract.getConId(), side);
                TradingControl.getInstance().sendRequest(priceCapRequest, new PriceCapGetPresetCommand(new ResultCallback<PriceCapPreset>() {
                    @Override
                    public void onResult(final PriceCapPreset preset) {
                        // A result that arrives after the wait state has completed is ignored.
                        // Otherwise the state is shown and the preset is stored and displayed on
                        // the worker.
                        if (!priceCapTask.isCompleted()) {
                            host.showState(priceCapTask);
                            WorkerSubsystem.getInstance().post(new Runnable() {
                                @Override
                                public void run() {
                                    priceCap = preset;
                                    view.showPriceCap();

                                }
                            });
                        }
                    }

                    @Override
                    public void onMessage(final String message) {
                        host.showState(priceCapTask);
                    }
                }));
            } catch (JSONException e) {
                LogUtils.logError("Error creating PriceCapGetPresetRequest: " + e.getMessage(), e);
                Toast.makeText(ComponentLocator.getAppSettings().getContext(), AppResources.StringRes.UNKNOWN_ERROR, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Sends the save and takes no result; only a failure to build the request is reported.
     */
    public void savePriceCap(SymbolPriceKey priceCapKey) {
        final PriceCapSavePresetRequest getPriceCapRequest;
        try {
            getPriceCapRequest = new PriceCapSavePresetRequest(priceCapKey, contract.getConId(), side);
            TradingControl.getInstance().sendRequest(getPriceCapRequest, new PriceCapSavePresetCommand());
        } catch (JSONException e) {
            LogUtils.logError("Error creating PriceCapSavePresetRequest: " + e.getMessage(), e);
            Toast.makeText(ComponentLocator.getAppSettings().getContext(), AppResources.StringRes.UNKNOWN_ERROR, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Wraps the key JSON under FLDS and sends it as a secondary rules request. The reply is merged
     * into the price rules, and a wrapper order is marked stored. The saveChanges flag selects the
     * change-and-save type.
     */
    public void savePriceCapPreset(SymbolPriceKey presetKey, boolean saveChanges) {
        try {
            final JSONObject prefs = new JSONObject();
            prefs.put("FLDS", PriceCapSavePresetRequest.toJson(presetKey));

            OrderChangeType changeType = saveChanges ? OrderChangeType.PRICE_CAP_CHANGE_AND_SAVE : OrderChangeType.PRICE_CAP_CHANGE;
            requestRulesInternal(getContract(), side, changeType, prefs, null);
        } catch (JSONException e) {
            LogUtils.logError("Error creating PriceCapSavePresetRequest: " + e.getMessage(), e);
            Toast.makeText(ComponentLocator.getAppSettings().getContext(), AppResources.StringRes.UNKNOWN_ERROR, Toast.LENGTH_SHORT).show();
        }
    }
}
