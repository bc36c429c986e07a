package pricing;

import contract.Conidex;
import marketdata.Flags;
import marketdata.Subscription;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Records tracked apart from the screens' subscriptions, each with the options it was tracked
 * with and the listeners told of its updates.
 */
public class SubscriptionTracker extends MarketRecordCache {
    private final Map<String, TrackerOptions> optionsByKey = new ConcurrentHashMap<String, TrackerOptions>();

    /**
     * The record tracked for a contract, created when the contract is tracked the first time.
     */
    public MarketRecord find(String conidex) {
        return getRecord(new Conidex(conidex), null, null);
    }

    /**
     * Starts tracking the record with the options; returns false when it was tracked already.
     * A given listener is attached either way.
     */
    public boolean add(MarketRecord record, TrackerListener listener, TrackerOptions options) {
        boolean added = false;
        if (options != null && !optionsByKey.containsKey(record.getKey())) {
            optionsByKey.put(record.getKey(), options);
            added = true;
        }
        if (listener != null) {
            addListener(record, listener);
        }
        return added;
    }

    /**
     * Attaches the listener for the columns the record is tracked with.
     */
    public void addListener(MarketRecord record, final TrackerListener listener) {
        TrackerOptions options = optionsByKey.get(record.getKey());
        final Flags fields = options != null ? options.fields() : Flags.EMPTY;
        record.subscribe(new StateListener() {
            @Override
            public Flags getState() {
                return fields;
            }

            @Override
            public void onEvent(MarketRecord updated) {
                listener.onUpdate(updated);
            }
        }, false);
    }

    @Override
    public List<Subscription> subscriptions(String key) {
        List<Subscription> out = new ArrayList<Subscription>();
        MarketRecord record = findByServerId(key);
        TrackerOptions options = optionsByKey.get(key);
        if (record != null && options != null) {
            Subscription subscription = new Subscription(key, options.fields(), Flags.EMPTY, record.getConIdEx(), null, null);
            subscription.setSnapshot(options.isSnapshot());
            out.add(subscription);
        }
        return out;
    }

    @Override
    public List<Subscription> allSubscriptions() {
        List<Subscription> out = new ArrayList<Subscription>();
        for (String key : optionsByKey.keySet()) {
            out.addAll(subscriptions(key));
        }
        return out;
    }

    /**
     * A full reset forgets what was tracked as well.
     */
    @Override
    public void reset(boolean full) {
        super.reset(full);
        if (full) {
            optionsByKey.clear();
        }
    }
}
