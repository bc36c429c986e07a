/*
 * Takes the reply to one Available Currencies request, keyed by a command key in
 * CurrencyDataManager's pending-request map, and turns it into a list of CurrencyPair objects. A
 * data reply parses each grouped token vector into a pair and caches the list in the manager under
 * the reply's currency symbol. It then marks the handler done, notifies every queued callback once
 * and removes the pending entry. A text reply does the same marking, notifying and removal, but
 * passes the text to onMessage.
 */
package atws.shared.currencies;

import app.LogUtils;
import app.ObjectVector;

import app.handlers.AbstractFixHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import messages.MessageParser;
import messages.MessageProxy;
import messages.core.FixTags;

class AvailableCurrenciesHandler extends AbstractFixHandler {

    /**
     * Set once a reply of either kind is processed; CurrencyDataManager also locks on this object
     * while it decides whether to queue a callback or answer directly.
     */
    final AtomicBoolean done = new AtomicBoolean(false);
    /**
     * A copy-on-write list lets addCallback run while the delivery loops iterate over a snapshot.
     */
    private List<CurrencyDataManager.CurrencyCallback> callbacks = new CopyOnWriteArrayList<>();
    private CurrencyDataManager manager;
    private String commandKey;

    public AvailableCurrenciesHandler(CurrencyDataManager manager, String commandKey) {
        this.manager = manager;
        this.commandKey = commandKey;
    }

    @Override protected void handleMessage(MessageProxy msg) {
        // A missing key means the request already finished or the manager was reset, so the reply
        // is dropped without touching the cache.
        if(!manager.getPendingRequests().containsKey(commandKey)) {
            LogUtils.logVerbose("Ignoring Available Currencies message as the command has been removed from AvailableCurrenciesDataManager.");
            return;
        }

        String baseCurrency = FixTags.availableCurrencySymbol.getValue(msg.getFields());
        // Only the BASE_CURRENCY request updates the manager's base currency, and it takes the
        // value from the reply itself.
        if (LogUtils.equalsText(commandKey, "BASE_CURRENCY")) {
            manager.setBaseCurrency(baseCurrency);
        }

        List<CurrencyPair> pairs = new ArrayList<>();
        for (ObjectVector ov : (Iterable<ObjectVector>) MessageParser.groupByTagsOrdered(CurrencyDataManager.REQUIRED_TAGS, msg.getNormalized(), false)) {
            CurrencyPair pair = CurrencyPair.fromMessage(ov);
            if (pair != null) {
                pairs.add(pair);
            }
        }

        // The cache key is the symbol from the reply, not the command key, so a BASE_CURRENCY
        // request is stored under the actual currency.
        manager.getCurrencyPairs().put(baseCurrency, pairs);

        // done is set before callbacks run, so later requests stop queueing on this handler; the
        // pending entry is removed last.
        done.set(true);

        for (CurrencyDataManager.CurrencyCallback callback : callbacks) {
            callback.onResult(pairs);
        }
        callbacks.clear();

        manager.getPendingRequests().remove(commandKey);
    }

    /**
     * Error path: every waiting callback gets the error text instead of a result, and nothing is
     * cached.
     */
    @Override protected void handleText(final String msg) {
        done.set(true);

        for (CurrencyDataManager.CurrencyCallback callback : callbacks) {
            callback.onMessage(msg);
        }
        callbacks.clear();

        manager.getPendingRequests().remove(commandKey);
        LogUtils.logFailure("Available Currencies error response received, error: " + msg);
    }

    void addCallback(CurrencyDataManager.CurrencyCallback callback) {
        callbacks.add(callback);
    }
}
