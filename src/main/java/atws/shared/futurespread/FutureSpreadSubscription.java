/*
 * Loads the future spread list for one contract on one exchange and hands it to a
 * FutureSpreadUpdateListener. subscribe queries only while no list is held, and setExchange drops
 * the list and queries again. Each query first cancels the pending one through TradingControl. The
 * result is built into FrontMonth, BackMonth and ContractRow items inside a task posted to the
 * activity, and then passed to the listener if one is set. A failed query shows its message
 * through the activity's MessageState with finishTask as the action, while notifyError forwards a
 * message to the listener as a ContractSelection.
 */
package atws.shared.futurespread;

import app.LogUtils;

import atws.shared.activity.base.StatefulActivityBinder;
import atws.shared.activity.base.StatefulActivityBinder.MessageState;
import atws.shared.activity.options.ContractSelection;
import atws.shared.app2.ComponentLocator;

import contract.SecType;

import ah.data.model.Contract;
import ah.data.model.ItemGroup;
import ah.data.model.TimedSnapshot;

import pricing.TradingControl;

import query.QueryCallback;

import java.util.ArrayList;
import java.util.List;

public class FutureSpreadSubscription {

    private StatefulActivityBinder activity;
    private MessageState errorHandler;

    private String conid;
    private String exchange;
    private String symbol;
    /**
     * Id of the in-flight query, or null once its result or error has come back. It is cancelled
     * before each new query.
     */
    private String pendingRequestId;
    private FutureSpreadUpdateListener listener;
    /**
     * Not used here except to be passed unchanged to the listener in notifyError.
     */
    private boolean autoUpdate;

    public String getExchange() {
        return exchange;
    }

    public List<ListItem> getSpreads() {
        return spreads;
    }

    /**
     * Null until the first result is built and again after setExchange; subscribe treats null as
     * "query needed".
     */
    private List<ListItem> spreads;

    public FutureSpreadSubscription(StatefulActivityBinder activity, String conid, String exchange, String symbol,
            String senseId, boolean autoUpdate) {
        this.activity = activity;
        // MessageState is an inner class of the binder, so this handler is tied to the given
        // activity.
        this.errorHandler = activity.new MessageState();

        ComponentLocator.getActivityProvider().addSubscription(activity);

        this.conid = conid;
        this.exchange = exchange;
        this.symbol = symbol;
        this.autoUpdate = autoUpdate;
    }

    public void subscribe() {
        if (spreads == null) {
            // The query key joins conid and exchange with "@"; for example, conid "100" and
            // exchange "X" give "100@X".
            requestFutureSpreads(conid + "@" + exchange);
        }
        // Registration with the activity provider happens on every call, including when the list
        // is already held.
        ComponentLocator.getActivityProvider().addSubscription(activity);
        LogUtils.logValue("FutureSpreadSubscription  subscribed", true);
    }

    public void pause() {
    }

    public void setListener(FutureSpreadUpdateListener listener) {
        this.listener = listener;
    }

    public void clearListener() {
        listener = null;
    }

    private void requestFutureSpreads(final String conidEx) {
        LogUtils.logValue("Requesting Future Spreads for conidEx=" + conidEx, true);
        // Cancels the previous query, if any, before a new one is issued.
        TradingControl.getInstance().cancelQuery(pendingRequestId);
        // The returned id is kept so the next request or a result can cancel or clear it.
        pendingRequestId = TradingControl.getInstance().queryFutureSpreads(conidEx, new QueryCallback() {
            @Override
            public void onResult(final List<TimedSnapshot> list) {
                pendingRequestId = null;
                LogUtils.logValue("Request Future Spreads OK. conidEx=" + conidEx, true);
                if (conidEx.equals(conidEx)) {
                    // The list is built and assigned only inside the posted task, so getSpreads
                    // keeps its old value until the task runs.
                    activity.postTask(new Runnable() {
                        @Override
                        public void run() {
                            // Each snapshot becomes a FrontMonth of back month groups; in each group, leg
                            // contracts go to the main list and the rest to the combo list, all
                            // stamped with the snapshot timestamp and group time.
                            spreads = new ArrayList<ListItem>();
                            for (int i = 0; i < list.size(); i++) {
                                final TimedSnapshot snapshot = list.get(i);
                                List<ItemGroup> groups = snapshot.getGroups();
                                ArrayList<BackMonth> spreadGroups = new ArrayList<BackMonth>();

                                for (int j = 0; j < groups.size(); j++) {
                                    ItemGroup group = groups.get(j);
                                    ArrayList<ContractRow> mainList = new ArrayList<ContractRow>();
                                    ArrayList<ContractRow> comboList = new ArrayList<ContractRow>();
                                    for (Contract contract : group.getItems()) {
                                        if (contract.isLeg()) {
                                            // For example, a group with two leg contracts and one
                                            // other contract yields a main list of 2 and a combo
                                            // list of 1.
                                            mainList.add(new ContractRow(contract, snapshot.getTimestamp(),
                                                    group.getTime()));
                                        } else {
                                            comboList.add(new ContractRow(contract, snapshot.getTimestamp(),
                                                    group.getTime()));
                                        }
                                    }
                                    spreadGroups.add(new BackMonth(group, mainList, comboList));
                                }
                                spreads.add(new FrontMonth(snapshot, spreadGroups));
                            }
                            // With no listener attached, the result is still kept in spreads and
                            // can be read through getSpreads.
                            if (listener != null) {
                                listener.onSpreadsLoaded(spreads);
                            }
                        }
                    });
                }
            }

            @Override
            public void onError(String message) {
                pendingRequestId = null;
                LogUtils.logValue("RequestRules FAIL. conidEx=" + conidEx + "; Reason: " + message, true);
                // The error dialog uses the activity's finishTask as its action.
                errorHandler.show(message, getCallbackRunnable());
            }
        });
    }

    public Runnable getCallbackRunnable() {
        return activity.finishTask;
    }

    /**
     * Wraps the message with the symbol and the BAG security type code, leaving every other field
     * null. The message is dropped if no listener is set.
     */
    public void notifyError(String message, boolean isError) {
        ContractSelection contractSelection =
                new ContractSelection(message, symbol, null, SecType.BAG.getCode(), null, null, null, null, null, null,
                        null);
        if (listener != null) {
            listener.onMessage(contractSelection, isError, autoUpdate);
        }
    }

    public void setExchange(String exchange) {
        // Clearing first makes getSpreads return null until the new result is built. A subscribe
        // call in the meantime queries again, cancelling this query.
        spreads = null;
        this.exchange = exchange;
        requestFutureSpreads(conid + "@" + this.exchange);
    }
}
