/*
 * For each column id, keeps a set of StateListeners, plus a partitions list of the ids that gained
 * a first listener and still have one. register subscribes a listener to each id in its state.
 * dispatch walks the partitions and hands a record to each listener once. DetailedStateListeners
 * are also kept in a separate list for notifyPartitionListeners and describePartitions. Every
 * shared collection is a concurrent one, and creating an id's set is done under a lock.
 */
package marketdata;

import app.AsyncLogger;
import app.LogUtils;
import app.market.SubscriptionSet;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import pricing.DetailedStateListener;
import pricing.MessageListener;
import pricing.MarketRecord;
import pricing.StateListener;
import pricing.TradingControl;

public class ListenerRegistry
{
    /**
     * Concurrent map: creation is locked, and unlocked gets are safe alongside put.
     */
    private final Map<Integer, Set<StateListener>> listenersByField = new ConcurrentHashMap();
    /**
     * Holds only the DetailedStateListeners passed to register, in registration order.
     */
    private final List<DetailedStateListener> partitionListeners = new CopyOnWriteArrayList();

    private final List<Integer> partitions = new CopyOnWriteArrayList();
    public List<Integer> getPartitions() { return partitions; }

    public List<Integer> register(StateListener listener)
    {
        for (Integer fieldId : listener.getState().getValues())
        {
            // ColumnIds.forId returns an instance whose value is fieldId itself, and registers one
            // for the id as a side effect. An id joins partitions only when it has no listeners
            // yet. For example, registering A for {31, 84} and then B for {84} leaves partitions
            // as [31, 84].
            if (getListeners(ColumnIds.forId(fieldId).getValue()).isEmpty() && !partitions.contains(fieldId))
            {
                partitions.add(fieldId);
            }
            addListener(fieldId, listener);
        }
        if (listener instanceof DetailedStateListener)
        {
            partitionListeners.add((DetailedStateListener) listener);
        }
        // Returns the live list, so the caller sees later registrations and removals.
        return partitions;
    }

    /**
     * Registers the argument listener to events related to an id.
     * @param fieldValue The id of the column for which to add a listener.
     */
    private void addListener(int fieldValue, StateListener listener)
    {
        Set<StateListener> list = listenersByField.get(fieldValue);
        if (list == null)
        {
            synchronized (listenersByField)
            {
                // The second read under the lock makes two threads adding the first listener for
                // an id share one set. Without it, one thread could overwrite the other's set.
                list = listenersByField.get(fieldValue);
                if (list == null)
                {
                    list = new CopyOnWriteArraySet();
                    listenersByField.put(fieldValue, list);
                }
            }
        }
        // CopyOnWriteArraySet ignores a listener that is already present.
        list.add(listener);
    }

    private Set<StateListener> getListeners(int fieldValue)
    {
        Set<StateListener> list = this.listenersByField.get(fieldValue);
        if (list == null)
        {
            synchronized (this.listenersByField)
            {
                list = this.listenersByField.get(fieldValue);
            }
        }
        // Never null: an id without a set yields the immutable empty set.
        return (list != null ? list : Collections.EMPTY_SET);
    }

    /**
     * Removes the argument listener, if previously registered to this dispatcher.
     * @param listener The listener to remove.
     */
    public void unregister(StateListener listener)
    {
        for (Integer fieldId : listener.getState().getValues())
        {
            fieldId = (ColumnIds.forId(fieldId).getValue());
            if (partitions.contains(fieldId))
            {
                // Removing the last listener drops the id from partitions. The empty set stays in
                // the map and is reused by a later register.
                Set<StateListener> listeners = getListeners(fieldId);
                listeners.remove(listener);
                if (listeners.isEmpty())
                {
                    // An Integer argument selects List.remove(Object), so the id is removed by
                    // value rather than taken as a position.
                    this.partitions.remove(new Integer(fieldId));
                }
            }
        }
        if (listener instanceof DetailedStateListener)
        {
            partitionListeners.remove(listener);
        }
    }

    /**
     * Dispatches the argument record to the listeners of the partition fields.
     * @param record The record to notify to the listeners.
     */
    public void dispatch(MarketRecord record)
    {
        dispatchToPartitions(this.partitions, record);
    }

    public void notifyPartitionListeners(MarketRecord record)
    {
        // Each DetailedStateListener receives the record regardless of partitions. A failing
        // listener is logged and does not stop the others.
        if (!partitionListeners.isEmpty())
        {
            for (DetailedStateListener partitionListener : partitionListeners)
            {
                try
                {
                    partitionListener.onEvent(record);
                }
                catch (Exception ex)
                {
                    LogUtils.logError("notifyPartitionListener error: " + AsyncLogger.describe(ex)
                            + ", partitionListener: " + partitionListener + ", record: " + record, ex);
                }
            }
        }
    }

    public void dispatchToPartitions(List<Integer> partitions, MarketRecord record)
    {
        // Created only once a listener is found. It makes a listener subscribed to several
        // partitions receive the record once; for example, A on {31, 84} is called once for a
        // dispatch over [31, 84].
        Set<StateListener> notified = null;
        MessageListener L = TradingControl.getInstance().getSsoListener();
        for (Integer partition : partitions)
        {
            Set<StateListener> listeners = getListeners(ColumnIds.forId(partition).getValue());
            if (!listeners.isEmpty() )
            {
                for (StateListener listener : listeners)
                {
                    if (notified == null) notified = new HashSet();
                    try
                    {
                        // A listener is marked as notified before onEvent runs. One that throws is
                        // therefore not retried for a later partition, and L is not called for it.
                        if (notified.add(listener))
                        {
                            listener.onEvent(record);
                            if (L != null)
                            {
                                // L is fetched once per dispatch and receives the record key after
                                // each successful onEvent, so it is called once per listener
                                // notified.
                                L.onMessage(record.getKey());
                            }
                        }
                    }
                    catch (Exception ex)
                    {
                        // Failures are logged and the loop continues with the remaining listeners.
                        LogUtils.logError("notify error: " + AsyncLogger.describe(ex)
                                + ", listener: " + listener + ", record: " + record, ex);
                    }
                }
            }
        }
    }

    public String describePartitions()
    {
        String out;
        // Returns null when no detailed listener is registered. Otherwise each listener's details
        // are merged into one SubscriptionSet and rendered by toKeyString.
        if (!partitionListeners.isEmpty())
        {
            SubscriptionSet set = new SubscriptionSet();
            for (DetailedStateListener listener : partitionListeners)
            {
                set.mergeFrom(listener.getDetails());
            }
            out = set.toKeyString();
        }
        else
        {
            out = null;
        }
        return out;
    }
}
