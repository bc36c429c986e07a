/*
 * Keeps one entry per data type and account for allocation data, sends one request when an entry
 * is first subscribed, and runs that entry's listeners when the matching update arrives. Each
 * entry's key carries a state that moves from Initialized to Requested when the request goes out,
 * and to Received when the update comes in. Because of that state, later subscribers to received
 * data are notified at once, while subscribers to requested data simply wait. Subscribe, update
 * handling and clear do their work inside runnables handed to TradingControl.onConnectionEvent. An
 * update that matches no entry is either logged or, for one id pattern, makes every remaining
 * all-account entry request again.
 */
package app.allocation;

import app.ListenerList;
import app.LogUtils;
import app.SimulationFlag;
import app.TimerThread;
import app.handlers.CommandListener;
import messages.Message2;
import pricing.TradingControl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Tracks subscriptions to allocation data and requests the data on demand.
 */
public class AllocationDataRequestManager {

    // simulation switch that delays sending the allocation data requests
    public static final SimulationFlag.ValuedFlag SIMULATE_RESPONSE_DELAY = new SimulationFlag.ValuedFlag("Simulate Allocations Data Response Delay", null, 5000L);

    public enum DataType {
        GLOBAL_MODELS,
        GROUPS_PROFILES,
        SUB_ACCOUNTS,
        SUB_MODELS
    }
    public interface ResultCallback {
        void onResult(boolean isSuccess);
    }

    private static TradingControl tradingControl() {
        return TradingControl.getInstance();
    }

    /**
     * Map key for one subscription. Equality uses only data type and account and ignores the
     * mutable state, so a fresh probe key finds the stored one. The stored instance is the one
     * that holds the live state.
     */
    private static class SubscriptionKey {
        private final AllocationDataRequestManager.DataType dataType;
        private final Account account;
        private RequestState state = RequestState.Initialized;

        private SubscriptionKey(AllocationDataRequestManager.DataType dataType, Account account) {
            this.dataType = dataType;
            this.account = account;
        }

        public Account getAccount() {
            return account;
        }

        private void setState(RequestState state) {
            this.state = state;
        }

        @Override
        public boolean equals(Object o) {
            boolean result = this == o;
            if (!result && o != null && getClass() == o.getClass()) {
                SubscriptionKey that = (SubscriptionKey) o;
                result = dataType == that.dataType && LogUtils.equalsNullSafe(account, that.account);
            }
            return result;
        }

        @Override
        public int hashCode() {
            // Adds the data type's hash to the hash of the account's display key; a null account
            // adds nothing, so GLOBAL_MODELS with a null account hashes to just the enum's hash.
            int result = dataType.hashCode();
            result += account != null ? account.getDisplayKey().hashCode() : 0;
            return result;
         }

        @Override
        public String toString() {
            String accountString = "";
            if (account != null) {
                accountString = account.toString();
            }
            return dataType + "-" + accountString;
        }
    }
    private enum RequestState {Initialized, Requested, Received  }

    /**
     * Subscription entries mapped to their listeners. Removing an entry lets the next subscribe
     * for it start over from Initialized and send a new request.
     */
    private final Map<SubscriptionKey, ListenerList<Runnable>> subscriptions = new ConcurrentHashMap<>();

    /**
     * Drops the whole entry for the type and account, with all its listeners, treating a null
     * account as Account.ALL. Returns true only if an entry was removed. Since the entry is gone,
     * a later subscribe sends a new request.
     */
    public boolean unsubscribe(DataType type, Account account) {
        if (account == null)
            account = Account.ALL;
        SubscriptionKey key = findKey(type, account, false);
        boolean result = false;
        if (key != null)
            result = subscriptions.remove(key) != null;
        return result;
    }

    public void subscribe(DataType type, Runnable listener) {
        subscribe(type, Account.ALL, listener);
    }

    public void subscribe(final DataType type, final Account account, final Runnable listener) {
        subscribe(type, account, listener, null);

    }

    /**
     * Adds the listener to the entry for the type and account, creating the entry if needed, then
     * acts on its state: Received runs this listener at once, Initialized sends a request, and
     * Requested does nothing more. A null listener only makes sure the entry exists and its
     * request is sent. The callback, when given, gets false if no request can be built and true
     * once the request is sent or scheduled, not when the data arrives.
     */
    public void subscribe(final DataType type, final Account account, final Runnable listener, final ResultCallback callback) {
        tradingControl().onConnectionEvent(new Runnable() {
            @Override public void run() {
                // With append allowed, the lookup returns either the stored instance, whose state
                // is current, or a new key that the lines below store.
                SubscriptionKey key = findKey(type, account, true);
                if (key == null)
                    callback.onResult(false);
                else {
                    ListenerList<Runnable> listeners = subscriptions.get(key);
                    if (listeners == null) {
                        listeners = new ListenerList<>();
                        subscriptions.put(key, listeners);
                    }
                    // The same Runnable is not added twice, so repeated subscribes still cause
                    // only one call per update.
                    if (listener != null && !listeners.contains(listener))
                        listeners.add(listener);
                    if (key.state == RequestState.Received) {
                        // data already received: notify only the new listener
                        if (listener != null) {
                            final ListenerList<Runnable> currentListener = new ListenerList<>();
                            currentListener.add(listener);
                            notifyListeners(currentListener);
                        }
                    } else if (key.state == RequestState.Initialized) {
                        // The request depends on the type. SUB_ACCOUNTS needs a specific account
                        // that has allocation, and SUB_MODELS needs a specific account while the
                        // snapshot holder has models. When not connected, no request is built; for
                        // example, SUB_ACCOUNTS for Account.ALL also yields no request.
                        Message2 request = null;
                        final TradingControl control = tradingControl();
                        if (control.isConnected()) {
                            if (type == DataType.GLOBAL_MODELS) {
                                request = AccountModelNode.createEmptyModel();
                            } else if (type == DataType.GROUPS_PROFILES) {
                                request = new AccountOnDemandNode();
                            } else if (type == DataType.SUB_ACCOUNTS) {
                                if (account != null && !Account.isAllAccount(account) && account.hasAllocation())
                                    request = AccountModelNode.createCustom(account.getAllocId());
                            } else if (type == DataType.SUB_MODELS) {
                                if (account != null && !Account.isAllAccount(account) && control.getSnapshotHolder().hasModels())
                                    request = AccountModelNode.createModel(account.getAllocId());
                            }
                        }
                        // Without a request the entry is removed again, together with the listener
                        // just added, so a later subscribe retries from scratch.
                        if (request == null) {
                            subscriptions.remove(key);
                            if (callback != null)
                                callback.onResult(false);
                        } else {
                            // The state is set before sending, so a second subscribe that arrives
                            // before the data only adds its listener and sends no second request.
                            key.setState(RequestState.Requested);
                            final Message2 delayedRequest = request;
                            // When the simulation flag is set, its value is passed as the timer
                            // delay before the send. The state change and the callback do not wait
                            // for that delay.
                            if (SIMULATE_RESPONSE_DELAY.isSet()) {
                                TimerThread.startTimer("AllocationDataRequestManager.notifyDataUpdate pacer", SIMULATE_RESPONSE_DELAY.getValue(), new TimerTask() {
                                    @Override public void run() {
                                        control.sendMessage(delayedRequest, (CommandListener)null);
                                    }
                                });
                            } else {
                                control.sendMessage(request, (CommandListener)null);
                            }
                            if (callback != null)
                                callback.onResult(true);
                        }
                    }
                }
            }
        });
    }

    /**
     * Returns the stored key equal to a probe built from type and account, because only the stored
     * instance carries the state. The contains check relies on equals and hashCode, and the scan
     * then picks out the stored object. With allowAppend the unstored probe is returned when
     * nothing matches; otherwise the result is null.
     */
    private SubscriptionKey findKey(DataType type, Account account, boolean allowAppend) {
        SubscriptionKey key = new SubscriptionKey(type, account);
        SubscriptionKey result = null;
        if (subscriptions.keySet().contains(key)) {
            for (SubscriptionKey stored : subscriptions.keySet()) {
                if (LogUtils.equalsNullSafe(stored, key)) {
                    result = stored;
                    break;
                }
            }
        }
        if (result == null && allowAppend) {
            result = key;
        }
        return result;
    }


    // event handler.
    void onAccountDataUpdated(final AllocationDataHolder update) {
        // Matching and notification go through onConnectionEvent, as subscribe and clear do.
        tradingControl().onConnectionEvent(new Runnable() {
            @Override public void run() {
                notifyDataUpdate(update);
            }
        });
    }

    /**
     * Maps the update to a subscription key. Model ids give GLOBAL_MODELS when the parent id is
     * empty and SUB_MODELS for the parent account otherwise. On-demand group ids give
     * GROUPS_PROFILES for Account.ALL, and custom account ids give SUB_ACCOUNTS for the parent. A
     * key that is found is marked Received and all of its listeners run.
     */
    private void notifyDataUpdate(AllocationDataHolder update) {
        String allocationId = update.getAllocationId();
        String parentAllocId = update.getParentAllocationId();
        SubscriptionKey key = null;
        if (AccountModelNode.isModelAccount(allocationId)) {
            Account parent = findAccount(parentAllocId);
            // An unknown non-empty parent is only logged; the key stays null, so the update falls
            // into the unmatched branch below.
            if (!LogUtils.isEmpty(parentAllocId) && parent == null)
                LogUtils.logFailure(String.format("AllocationDataRequestManager.onAccountDataUpdated failed to find parent account'%s' for update %s", parentAllocId, update));
            else
                key = findKey(LogUtils.isEmpty(parentAllocId) ? DataType.GLOBAL_MODELS : DataType.SUB_MODELS, parent, false);
        } else if (AccountOnDemandNode.isOnDemandGroup(allocationId)) {
            key = findKey(DataType.GROUPS_PROFILES, Account.ALL, false);
        } else if (AccountModelNode.isCustomAccount(allocationId)) {
            Account parent = findAccount(parentAllocId);
            if (!LogUtils.isEmpty(parentAllocId) && parent == null)
                LogUtils.logFailure(String.format("AllocationDataRequestManager.onAccountDataUpdated failed to find parent account'%s' for update %s", parentAllocId, update));
            // Unlike the model branch, this lookup still runs after a failed parent lookup, in
            // that case with a null account.
            key = findKey(DataType.SUB_ACCOUNTS, parent, false);
        }
        if (key != null) {
            // The key is marked Received even when no listener is left, so a later subscriber is
            // notified at once and does not request again.
            key.setState(RequestState.Received);
            ListenerList<Runnable> listeners = subscriptions.get(key);
            if (!LogUtils.isEmpty(listeners))
               notifyListeners(listeners);
            else
                LogUtils.logValue(String.format("AllocationDataRequestManager.onAccountDataUpdated ignoring '%s' since no actual listeners.", update), true);
        } else {
            // an update for the single-account id without a matching key re-requests all remaining subscriptions
            if (LogUtils.matches("A", allocationId)) {
                // Per-account entries are dropped, and the remaining keys are copied into a list
                // so the loop walks a fixed snapshot.
                removeNonGlobalKeys();
                List<SubscriptionKey> requests = new ArrayList<>(subscriptions.keySet());
                for (SubscriptionKey request : requests) {
                    // Resetting to Initialized makes subscribe find the stored key and send its
                    // request again. Passing no listener leaves the existing listener list as it
                    // is.
                    request.setState(RequestState.Initialized);
                    subscribe(request.dataType, request.account, null);
                }
                if (!LogUtils.isEmpty(requests) && LogUtils.isRecording()){
                    LogUtils.logMessage(String.format("AllocationDataRequestManager.onAccountDataUpdated-relogin re-requested %s", requests));
                }
            } else {
                LogUtils.logValue(String.format("AllocationDataRequestManager.onAccountDataUpdated ignoring %s", update), true);
            }
        }
    }

    /**
     * Resolves a parent allocation id: an empty id gives Account.ALL, otherwise the account is
     * looked up by key and then by findAllocation, and the result is null when both fail.
     */
    private static Account findAccount(String allocationKey) {
        Account result;
        if (LogUtils.isEmpty(allocationKey))
            result = Account.ALL;
        else {
            result = AllocationDataHolder.findAllocationByKey(allocationKey);
            if (result == null)
                result = AllocationDataHolder.findAllocation(allocationKey);
        }
        return result;
    }

    private static void notifyListeners(ListenerList<Runnable> listeners) {
        listeners.dispatch(new ListenerList.Callback<Runnable>() {
            @Override
            public void invoke(Runnable listener) {
                listener.run();
            }
        });
    }

    /**
     * Removes the listener from every entry and returns true if any list held it. The entries stay
     * even when their list becomes empty, so their states are kept. When recording, logs the total
     * listener count and each non-empty entry.
     */
    public boolean removeListener(Runnable listener) {
        boolean result = false;
        for (ListenerList<Runnable> listeners : subscriptions.values())
            result = listeners.remove(listener) ? true : result;
        if (LogUtils.isRecording()) {
            StringBuilder messageBody = new StringBuilder();
            int count = 0;
            for (SubscriptionKey key : subscriptions.keySet()) {
                ListenerList<Runnable> listeners = subscriptions.get(key);
                if (!LogUtils.isEmpty(listeners)) {
                    count += listeners.size();
                    messageBody.append(key + "=" + listeners);
                }
            }
            LogUtils.logMessage(String.format("AllocationDataRequestManager.unSubscribe current listeners(%s):",count) + messageBody.toString());
        }
        return result;
    }

    /**
     * Every key whose account is not Account.ALL is collected first, then removed from the map.
     */
    private void removeNonGlobalKeys() {
        ArrayList<SubscriptionKey> remove = new ArrayList<>();
        for (SubscriptionKey key : subscriptions.keySet()) {
            if (!key.getAccount().equals(Account.ALL))
                remove.add(key);
        }
        for (SubscriptionKey key : remove)
            subscriptions.remove(key);
    }

    /**
     * Empties every entry together with its listeners and state, so any later subscribe sends a
     * fresh request.
     */
    public void clear() {
        tradingControl().onConnectionEvent(new Runnable() {
            @Override public void run() {
                subscriptions.clear();
            }
        });
    }
}
