package app.order;

import java.util.Enumeration;
import java.util.List;

import app.allocation.Account;
import contract.ComboContract;
import marketdata.Bitmask;
import messages.Message2;
import messages.core.FixTags;
import pricing.TradingControl;
import app.BaseDataRecord;
import app.ObjectVector;
import app.SnapshotCache;

import static app.LogUtils.isEmpty;
import static app.LogUtils.isEmptyList;
import static app.LogUtils.isRecording;
import static app.LogUtils.isZero;
import static app.LogUtils.logFailure;
import static app.LogUtils.logMessage;

public class LiveOrdersProcessor extends SnapshotCache implements ResponseListener {


    /**
     * Updates lacking a conidex field are treated as incomplete by the cache.
     */
    private static final ObjectVector SUBSCRIBE_TAGS = new ObjectVector(new Object[]{FixTags.conidex,});

    private String subscriptionId;
    private final String account;

    @Override
    protected BaseDataRecord createRecord(Message2 message) {
        return new OrderReport(message);
    }


    /**
     * The account passed in is sent as the server id on every request. When it is empty, commands
     * are root commands.
     */
    public LiveOrdersProcessor(final String account) {
        this.account = account;
    }

    private TradingControl getSubscriptionManager() {
        return TradingControl.getInstance();
    }

    @Override
    public void onError(final String errorMessage) {
        logFailure("requestLiveOrders fail: " + errorMessage);
    }

    @Override
    protected ObjectVector getRequiredTags() {
        return SUBSCRIBE_TAGS;
    }

    /**
     * requestLiveOrders OK handler.
     */
    @Override
    public void onResponse(final OrdersResponse orders) {
        if (isRecording()) {
            logMessage("requestLiveOrders OK: " + orders);
        }
        final int orderCount = orders.getOrders().size();
        if (isRecording()) {
            logMessage(" Received " + orderCount + " orders records");
        }
        onUpdate(orders);
    }

    /**
     *
     * @param account     account
     * @param contract    contract or null
     * @param includeAll  true means we want to request "ALL" orders for our account
     * @param symbol      null or specific symbol we want to filter to
     * @param infoFlags   -1L or mask of order info flags we want to filter to
     * @param usedFlags   data flags of the request
     * @param orderAction null or specific order action we want to filter to
     * @param processor   the target processor for the corresponding response
     */
    private void requestOrders(final String account,
                               final ComboContract contract,
                               final boolean includeAll,
                               final String symbol,
                               final long infoFlags,
                               final Bitmask usedFlags,
                               final String orderAction,
                               final ResponseListener processor) {

        send(processor, buildSubscription(account, contract, null, includeAll, symbol, infoFlags, usedFlags, orderAction));
    }

    /**
     * Subscribe live updates regarding orders with required ids and account
     *
     * @param account     account
     * @param orderId     id of the order if we want only its updates
     * @param includeAll  true means we want to request "ALL" orders for our account
     * @param symbol      null or specific symbol we want to filter to
     * @param infoFlags   -1L or mask of order info flags we want to filter to
     * @param usedFlags   data flags of the request
     * @param orderAction null or specific order action we want to filter to
     * @param processor   the target processor for the corresponding response
     */
    private void requestOrdersById(final String account,
                                   final Long orderId,
                                   final boolean includeAll,
                                   final String symbol,
                                   final long infoFlags,
                                   final Bitmask usedFlags,
                                   final String orderAction,
                                   final ResponseListener processor) {

        send(processor, buildSubscription(account, null, orderId, includeAll, symbol, infoFlags, usedFlags, orderAction));
    }

    private Message2 buildSubscription(final String account,
                                       final ComboContract contract,
                                       final Long orderId,
                                       final boolean includeAll,
                                       final String symbol,
                                       final long infoFlags,
                                       final Bitmask usedFlags,
                                       final String orderAction) {

        return OrderFilterRequest.buildRequest(account, contract, orderId, includeAll, symbol, infoFlags, usedFlags, orderAction, this.account);
    }

    /**
     * Only one subscription is live at a time: the previous id is dropped before the new one is
     * stored. The first call removes a null id.
     */
    private void send(final ResponseListener processor, final Message2 request) {

        // Drop the previous subscription before subscribing again.
        getSubscriptionManager().removeSubscription(subscriptionId);

        final OrdersCommand subscribeCommand = createCommand(processor);

        subscriptionId = getSubscriptionManager().subscribeRequest(request, subscribeCommand);
    }


    private OrdersCommand createCommand(final ResponseListener processor) {
        return isEmpty(account)? new RootOrdersCommand(processor) : new OrdersCommand(processor, account);
    }

    /**
     * Send the requestLiveOrders subscription request to the server.
     *
     * @param account     the target account to request trading data for
     * @param contract    contract or null
     * @param includeAll  true means we want to request "ALL" orders for our account
     * @param symbol      null or specific symbol we want to filter to
     * @param infoFlags   -1L or mask of order info flags we want to filter to
     * @param dataFlags
     * @param orderAction null or specific order action we want to filter to
     */
    public void subscribe(final Account account,
                          final ComboContract contract,
                          final boolean includeAll,
                          final String symbol,
                          final long infoFlags,
                          final List<Integer> dataFlags,
                          final StatusListener statusListener,
                          final String orderAction) {

        setListener(statusListener);

        requestOrders(
                account.getDisplayKey(),
                contract,
                includeAll,
                symbol,
                infoFlags,
                isEmptyList(dataFlags) ? Bitmask.ALL : Bitmask.fromIndices(dataFlags),
                orderAction,
                this
        );
    }

    /**
     * Send the requestLiveOrders subscription request to the server.
     *
     * @param account     the target account to request trading data for
     * @param orderId     id of the order if we want only its updates
     * @param includeAll  true means we want to request "ALL" orders for our account
     * @param symbol      null or specific symbol we want to filter to
     * @param infoFlags   -1L or mask of order info flags we want to filter to
     * @param dataFlags
     * @param orderAction null or specific order action we want to filter to
     */
    public void subscribeById(final Account account,
                              final Long orderId,
                              final boolean includeAll,
                              final String symbol,
                              final long infoFlags,
                              final List<Integer> dataFlags,
                              final StatusListener statusListener,
                              final String orderAction) {

        setListener(statusListener);

        requestOrdersById(
                account.getDisplayKey(),
                orderId,
                includeAll,
                symbol,
                infoFlags,
                isEmptyList(dataFlags) ? Bitmask.ALL : Bitmask.fromIndices(dataFlags),
                orderAction,
                this
        );
    }

    /**
     * Unsubscribe from live order updates by sending an account-less request.
     */
    public void unsubscribe(final String orderAction) {

        // Sends an empty account, no filters and infoFlags of -1, so the infoFlags field is
        // omitted. Either reply clears the subscription. The listener is cleared right away,
        // before any reply arrives.
        requestOrders("", (ComboContract) null, false, null, -1L, Bitmask.EMPTY, orderAction, new ResponseListener() {

            @Override
            public void onError(final String s) {
                resetSubscription();
                logFailure("unsubscribeLiveOrders fail: " + s);
            }

            @Override
            public void onResponse(final OrdersResponse orders) {
                resetSubscription();
                if (isRecording()) {
                    logMessage("unsubscribeLiveOrders OK");
                }
            }

            private void resetSubscription() {
                getSubscriptionManager().removeSubscription(subscriptionId);
                subscriptionId = null;

                // Register an empty command without a processor.
                getSubscriptionManager().addSubscriber(createCommand(null));
            }
        });
        setListener(null);
    }

    /**
     * A null id means every cached order is checked. Automated orders whose owner parses to a
     * nonzero conid trigger an update for their account.
     */
    @Override
    protected void onOrderRemoved(final Object orderId) {

        // A null id means all cached orders.
        final Long id = orderId != null ? (Long) orderId : null;

        if (id != null) {
            handleOrder((OrderReport) getOrder(id));
        } else {
            for (Enumeration enumeration = orders.elements(); enumeration.hasMoreElements();) {
                handleOrder((OrderReport) enumeration.nextElement());
            }
        }
    }

    private void handleOrder(final OrderReport orderReport) {
        if (orderReport != null && orderReport.isAutomated()) {
            final String owner = orderReport.getOwner();
            final int conid = ComboContract.parseConId(owner);
            if (!isZero(conid)) {
                getSubscriptionManager().updateOrder(conid, orderReport.getAccount());
            }
        }

    }

}
