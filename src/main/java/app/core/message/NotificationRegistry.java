/*
 * Keeps the state behind FyiEngine's notification flow: registered Callbacks listeners, received
 * notifications indexed by id, and disclaimer content by key. Incoming groups, badges and updates
 * are stored or merged here, then sent to every listener through the engine's executor, so
 * delivery follows that executor's thread and order. The engine also reads lastId() to resume a
 * subscription and the disclaimer cache to answer requests without a round trip.
 */
package app.core.message;

import app.core.AppContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

class NotificationRegistry<T> {

   /**
    * Copy-on-write, so the dispatch loops walk a stable snapshot even if listeners are added
    * during delivery.
    */
   private final List<Callbacks> listeners = new CopyOnWriteArrayList();

   /**
    * Sorted by id as a string, so lastId compares ids character by character: "9" comes after
    * "10".
    */
   private final SortedMap<String, FyiNotification> notificationsById = Collections.synchronizedSortedMap( new TreeMap() );

    /**
     * Plain HashMap filled by storeConfigs and read by hasAllConfigs and getConfigs.
     */
    private final Map<InternedKey, UserConfigurationResponse> configsByKey = new HashMap();
    private int lastNotificationId = 0;

    private FyiEngine<T> engine;

    NotificationRegistry( FyiEngine<T> engine ) {
        this.engine = engine;
    }

    public boolean hasListeners() {
        return !listeners.isEmpty();
    }

    /**
     * Notifications are indexed before dispatch so a later update for the same id can be merged.
     * Listeners receive a copy of the list, which is cleared after all have been called.
     */
    public void dispatchNotifications( final Callbacks.Category groupType, List<FyiNotification> notifications ) {
        for ( FyiNotification notification : notifications) {
            notificationsById.put( notification.getId(), notification );
        }

        final List<FyiNotification> snapshot = new ArrayList( notifications );

        engine.runOnExecutor( new Runnable() {
            @Override
            public void run() {
                for ( Callbacks next : listeners ) {

                    try {
                        next.onItems( groupType, snapshot );
                    } catch ( Exception e ) {
                        AppContext.getInstance().getLogger().reportException( e );
                    }
                }

                snapshot.clear();
            }
        });
    }

    public String lastId() {
        return notificationsById.isEmpty() ? null : notificationsById.lastKey();
    }

    /**
     * A count of Integer.MAX_VALUE is neither recorded nor dispatched.
     */
    public void dispatchBadge( final Callbacks.Kind badgeType, final Callbacks.Category groupType, final int version, final int count ) {

        if ( count != Integer.MAX_VALUE ) {
            this.lastNotificationId = count;

            engine.runOnExecutor( new Runnable() {
                @Override
                public void run() {
                    for (Callbacks next : listeners) {
                        try {
                            next.onEvent(badgeType, groupType, version, count);
                        } catch ( Exception e ) {
                            AppContext.getInstance().getLogger().reportException( e );
                        }
                    }
                }
            } );

        }
    }

    /**
     * The stored instance is merged in place, and listeners receive that stored object, not the
     * incoming one. Ids not yet seen through dispatchNotifications are only logged.
     */
    public void updateNotification( final FyiNotification notification ) {

        final FyiNotification existing = notificationsById.get( notification.getId() );

        if ( existing != null ) {
            if ( existing.merge( notification ) ) {

                engine.runOnExecutor( new Runnable() {
                    @Override
                    public void run() {
                        for (Callbacks next : listeners) {
                            try {
                                next.onItem( Callbacks.Category.SUBSCRIPTION, existing );
                            } catch ( Exception e ) {
                                AppContext.getInstance().getLogger().reportException( e );
                            }
                        }
                    }
                });

            } else {
                AppContext.getInstance().getLogger().logWarning( "Update received but there are no changes, updated skipped: " + notification.getKey() );
            }
        } else {
            AppContext.getInstance().getLogger().logWarning( "Update received for a notification which has not be processed yet: " + notification.getKey() );
        }
    }

    /**
     * Removing first keeps one entry per equal listener; re-adding one moves it to the end of the
     * dispatch order.
     */
    public void addListener(Callbacks listener) {
        listeners.remove(listener);
        listeners.add(listener);
    }

    public void clear() {
        listeners.clear();
    }

    public boolean hasAllConfigs( List<InternedKey> keys ) {
        // Starts false for an empty list, so an empty request never counts as fully cached.
        boolean result = !keys.isEmpty();
        for ( InternedKey key : keys ) {
            if ( !configsByKey.containsKey( key ) ) {
                result = false;
                break;
            }
        }
        return result;
    }

    /**
     * Keys missing from the cache are skipped, so the response can hold fewer disclaimers than
     * keys requested.
     */
    public DisclaimerRequest getConfigs( List<InternedKey> keys  ) {
        DisclaimerRequest result = DisclaimerRequest.response();

        for ( InternedKey key : keys ) {
            UserConfigurationResponse config = configsByKey.get( key );

            if ( config != null ) {
                result.getDisclaimers().add( config );
            }
        }

        return result;
    }

    public void  storeConfigs( DisclaimerRequest m ) {
        // A later disclaimer with the same user key replaces the earlier one.
        for ( UserConfigurationResponse next : m.getDisclaimers() ) {
            configsByKey.put( next.getUserKey(), next );
        }
    }
}
