/*
 * Runs the client side of a notification subscription over a MessageTransport. Public methods send
 * JSON requests and park the caller's listener in a per-command list. Replies come back through
 * the transport into ResponseHandler, which drains the matching list and calls listeners on the
 * executor. Meta configuration, user configuration and disclaimer content are cached after their
 * first reply, so later callers are answered from the cache. Notifications and badges are handed
 * to NotificationRegistry, which keeps them by id and fans them out to Callbacks listeners. After
 * reset() the executor is shut down and no further callbacks run.
 */
package app.core.message;

import app.config.FyiConfiguration;
import app.config.ConfigurationObserver;
import app.config.ConfigurationWatcher;
import app.config.PropertyBounds;
import app.core.AppContext;
import app.core.EscapeUtils;
import app.core.Reporter;
import app.core.model.JsonMessage;
import app.core.model.JsonPropertySetter;
import app.core.model.TypedKey;
import app.core.protocol.BaseListener;
import app.core.protocol.CommandRegistry.Command;
import app.core.protocol.ExtendedListener;
import app.core.protocol.MessageTransport;
import app.core.protocol.MessageTypeRegistry.MessageType;
import app.core.protocol.ObjectListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

public class FyiEngine<T> {

    /**
     * Set once the first user-configuration reply has been stored; after that addConfigListener
     * answers from configs instead of queueing.
     */
    private final AtomicBoolean configLoaded      = new AtomicBoolean();
    /**
     * Set once meta configuration has been stored in notifications; addMetaConfigListener then
     * answers from the cache.
     */
    private final AtomicBoolean notificationsLoaded = new AtomicBoolean();

    private final AtomicInteger configVersion        = new AtomicInteger();
    private final AtomicInteger notificationsVersion = new AtomicInteger();

    /**
     * User configurations, appended by each configuration reply; replies are added, not replaced.
     */
    private final List<FyiConfiguration> configs       = new CopyOnWriteArrayList();
    private final List<FyiConfiguration> notifications = new CopyOnWriteArrayList();

    private final List<BaseListener> moreNotificationListeners = new CopyOnWriteArrayList();
    private final List<BaseListener> deliveryPrefsListeners    = new CopyOnWriteArrayList();
    private final List<BaseListener> userConfigListeners       = new CopyOnWriteArrayList();
    /**
     * Listeners waiting for a keyed configuration reply, keyed by the sorted key names joined by
     * EscapeUtils.join.
     */
    private final Map<String, List<BaseListener>> pendingKeyedConfigs = new ConcurrentHashMap<String, List<BaseListener>>();

    /**
     * Same key scheme as pendingKeyedConfigs; a matching entry makes onHtmlMessage deliver to
     * these listeners instead of storing the list as meta configuration.
     */
    private final Map<String, List<BaseListener>> pendingSetConfigs = new ConcurrentHashMap<String, List<BaseListener>>();

    private final List<BaseListener> metaConfigListeners = new CopyOnWriteArrayList();
    private final List<BaseListener> htmlrListeners      = new CopyOnWriteArrayList();

    /**
     * Keyed by the whole key list, so a reply finds its callback only when its key list is equal
     * element by element in the same order.
     */
    private final Map<List<InternedKey>, Listener> disclaimerCallbacks = new HashMap();

    private final NotificationRegistry<T> registry = new NotificationRegistry<T>( this );

    private final ReplyDispatcher<T> responseHandler = new ReplyDispatcher<T>( new ResponseHandler() );

    /**
     * Entry point for every batch from the transport; each JSON message goes straight to the reply
     * dispatcher, which calls back into ResponseHandler.
     */
    private final JsonPropertySetter<T> messageHandler = new JsonPropertySetter<T>() {
        @Override
        public void writeTo( JSONObject message, T source ) {
            responseHandler.handleMessage( message, source );
        }
    };

    /**
     * Maps each command or message type to the listeners waiting for its reply.
     * DELIVERY_PREFS_RESPONSE, DELIVERY_PREFS_UPDATE and DELIVERY_PREFS_REMOVE share one list, so
     * any of those replies drains waiters of all three.
     */
    private final Map<TypedKey, List<BaseListener>> requestListeners = new HashMap();

    /**
     * Last subscription parameters, kept so resumeSubscription can resend them; null after
     * unsubscribe.
     */
    private final AtomicReference<SubscriptionRequest.SubscriptionParams> subscription = new AtomicReference ();

    private  ExecutorService executor;

    private final MessageTransport<T> transport;

    private final String appKey;

    private static Reporter defaultLogger() {
        return AppContext.getInstance().getLogger();
    }

    // --- Construction / configuration ---

    public FyiEngine( MessageTransport<T> transport, String appKey  ) {
        this.transport = transport;
        this.transport.handleBatch( messageHandler );
        this.appKey = appKey;

        // Runs after the transport is stored, because the executor type depends on the transport's
        // readiness.
        this.executor = createExecutor( transport);

        requestListeners.put(Command.DELIVERY_PREFS_RESPONSE, deliveryPrefsListeners);
        requestListeners.put(Command.GET_MORE_NOTIFICATIONS, moreNotificationListeners);
        requestListeners.put(Command.USER_CONFIGURATION_REQUEST, userConfigListeners);
        requestListeners.put(Command.META_CONFIGURATION, metaConfigListeners);
        requestListeners.put(Command.DELIVERY_PREFS_UPDATE, deliveryPrefsListeners);
        requestListeners.put(Command.DELIVERY_PREFS_REMOVE, deliveryPrefsListeners);
        requestListeners.put(MessageType.HTMLR, htmlrListeners);

    }

    /**
     * Protected so a subclass can supply its own executor. A ready transport gets one worker
     * thread, named "FYIEngine :0", "FYIEngine :1" and so on, so callbacks run one at a time in
     * submission order.
     */
    protected ExecutorService createExecutor( MessageTransport<T> transport ) {
        ExecutorService result;
        if ( transport.isReady() ) {
            result = java.util.concurrent.Executors.newFixedThreadPool( 1, new ThreadFactory() {
                private int threadCount =0;

                public Thread newThread(Runnable r) {
                    return new Thread( r, "FYIEngine :"+ (threadCount++));
                }
            } );
        } else {
            result = new DirectExecutorService();
        }
        return result;
    }

    public void subscribe(SubscriptionRequest.SubscriptionParams params, BaseListener listener ) {

        // The engine's appKey fills in the source only when the caller left it blank and appKey is
        // non-empty. A caller's own source is never overwritten.
        if ( EscapeUtils.isNotEmpty( appKey ) && EscapeUtils.isBlankText( params.getSource() ) ) {
            params.setSource( appKey );
        }

        registerCallback(Command.START_SUBSCRIPTION, listener);

        // Stored before sending so a later resumeSubscription can replay these parameters.
        subscription.set( params );

        sendMessage( new SubscriptionRequest.StartSubscriptionRequest( params) );
    }

    public void requestMoreNotifications(SubscriptionRequest.SubscriptionParams params, BaseListener listener) {

        registerCallback(Command.GET_MORE_NOTIFICATIONS, listener);

        sendMessage( new SubscriptionRequest.GetMoreNotificationsRequest( params ) );
    }

    public void addListener(Callbacks listener) {
        registry.addListener(listener);

    }

    /**
     * Resends the stored subscription, keyed from the greatest notification id held by the
     * registry. It does nothing when no Callbacks listener is registered or when there is no
     * active subscription.
     */
    public void resumeSubscription() {
        SubscriptionRequest.SubscriptionParams params = subscription.get();
        if ( registry.hasListeners() && params != null ) {
            sendMessage(new SubscriptionRequest.StartSubscriptionRequest(params.withKey(registry.lastId())));
        }

    }

    /**
     * Unsubscribes from the current list and forgets the subscription parameters.
     */
    public void unsubscribe( String mode, BaseListener listener) {
        registerCallback(Command.STOP_SUBSCRIPTION, listener);

        sendMessage(new SubscriptionRequest.StopSubscriptionRequest(mode));

        // Cleared after sending the stop request, so a later resumeSubscription does nothing until
        // subscribe is called again.
        subscription.set( null );

    }

    /**
     * When user configuration is already loaded, the observer is called at once on the caller's
     * thread with a copy of the configs. Otherwise it is queued until onConfigurationRequest.
     */
    public void addConfigListener( final ConfigurationObserver observer ) {
        if ( !configLoaded.get() ) {
            boolean requestConfig = false;

            // The empty check and the add run under one lock, so only the first of several
            // concurrent callers starts the request chain.
            synchronized (userConfigListeners) {
                requestConfig = userConfigListeners.isEmpty();
                userConfigListeners.add(observer);
            }
            if (requestConfig) {
                // user configuration is requested once the meta configuration is known
                addMetaConfigListener( new ConfigurationWatcher() {
                    @Override
                    public void onConfigurationsUpdated( int maxUpdateId, List<FyiConfiguration> configurations) {

                        // The user-configuration request is sent only after meta configuration has
                        // arrived. Any later onConfigurationRequest then drains the queued
                        // observers.
                        sendMessage(new SubscriptionRequest.UserConfigurationRequest());

                    }
                    @Override
                    public void onStringValue( String value ) {
                        observer.onStringValue( value );
                    }

                    @Override
                    public void onIntValue( int value ) {
                        observer.onIntValue( value );
                    }
                });
            }
        } else {
            observer.onConfigurationsReceived( configVersion.get(), new ArrayList( configs ) );
        }

    }

    public void setConfigurationList(SubscriptionRequest.SetConfigurationListRequest message, BaseListener listener ) {

        // If configurations are already cached, the new values are applied locally before the
        // server replies. Before loading, only the request is sent.
        if ( configLoaded.get() ) {
            // optimistic approach: already loaded configurations are updated with the values being set
            for ( SubscriptionRequest.SetConfigurationRequest config : message.getConfigurations() ) {
                updateConfiguration( config );
            }
        }

        registerCallback( Command.SET_CONFIGURATION_LIST, listener );

        sendMessage( message );

    }

    /**
     * Stops at the first configuration with the same key whose applyUpdate returns true. A false
     * result lets the loop try later entries with an equal key.
     */
    private void updateConfiguration( SubscriptionRequest.SetConfigurationRequest configToSet ) {
        for ( FyiConfiguration configuration : configs ) {
            if ( configuration.getKey().equals( configToSet.getKey() ) ) {
                if ( configuration.applyUpdate( configToSet ) ) {
                    break;
                }
            }
        }
    }

    /**
     * Same pattern as addConfigListener: answer from the cache when loaded, otherwise queue the
     * listener. Only the first queued listener sends MetaConfigurationRequest.
     */
    public void addMetaConfigListener( final ConfigurationWatcher listener ) {
        if ( ! notificationsLoaded.get() ) {
            boolean requestConfig = false;

            synchronized (metaConfigListeners) {
                requestConfig = metaConfigListeners.isEmpty();
                metaConfigListeners.add(listener);
            }
            if (requestConfig) {
                sendMessage(new SubscriptionRequest.MetaConfigurationRequest());
            }
        } else {
            listener.onConfigurationsUpdated( notificationsVersion.get(), new ArrayList( notifications ) );
        }
    }

    // --- message handling ---

    public void requestDisclaimer( List<InternedKey> keys, Listener listener ) {
        // hasAllConfigs is false for an empty key list, so an empty request always goes to the
        // server.
        if ( registry.hasAllConfigs( keys ) ) {
            // call back synchronously if all content has been already loaded
            listener.onMessage(registry.getConfigs( keys ));
        } else {
            // The callback is kept both in disclaimerCallbacks, for onBadgeMessage, and in the
            // REQUEST_DISCLAIMER list, for a plain reply code.
            disclaimerCallbacks.put(keys, listener);
            registerCallback(Command.REQUEST_DISCLAIMER, listener);

            sendMessage(DisclaimerRequest.request(keys));
        }


    }

    public void markDisclaimerRead( List<InternedKey> keys, BaseListener listener) {

        sendMessage( DisclaimerRequest.markRead( keys) );

        registerCallback( Command.MARK_DISCLAIMER_READ, listener );
    }

    /**
     * Clears the waiting listeners and the registry's Callbacks, then shuts the executor down. No
     * new executor is created, so every later runOnExecutor call only logs a warning.
     */
    public void reset() {
        metaConfigListeners.clear();
        userConfigListeners.clear();
        pendingKeyedConfigs.clear();
        pendingSetConfigs.clear();

        moreNotificationListeners.clear();

        deliveryPrefsListeners.clear();
        htmlrListeners.clear();

        registry.clear();

        executor.shutdown();}

    /**
     * Package-private so NotificationRegistry can dispatch on the same executor. Once the executor
     * is shut down the runnable is dropped, not run inline.
     */
    void runOnExecutor( Runnable runnable ) {
        if ( !executor.isShutdown() ) {
            executor.execute( runnable );
        } else {
            defaultLogger().logWarning( "excutor processing skipped as executor is shut down" );
        }
    }

    public void markRead(String id, boolean isRead, BaseListener callback) {
        registerCallback(MessageType.MARK_READ, callback);
        sendMessage(new MarkReadMessage(id, isRead));
    }

    public void requestHtml(String id, final ObjectListener callback) {

        registerCallback( MessageType.HTMLR, callback );

        sendMessage(new HtmlMessage(id));

    }

    /**
     * Creates a list on first use for commands not set up in the constructor, such as
     * START_SUBSCRIPTION. Listeners added under the same key are all drained by the next reply for
     * that key.
     */
    private void registerCallback( TypedKey command, BaseListener listener ) {
        List<BaseListener> listeners = requestListeners.get( command );
        if ( listeners == null ) {
            listeners = new CopyOnWriteArrayList();
            requestListeners.put( command, listeners );
        }
        listeners.add( listener );

    }

    private void sendMessage( JsonMessage m) {
        if ( defaultLogger().isEnabled() ) {
            defaultLogger().logError( "fyi engine: send message " + m );
        }
        transport.handleRequest( m );

    }

    /**
     * Handles decoded replies. Each handler snapshots the listeners it will notify and clears the
     * shared list before queuing work, so listeners registered meanwhile wait for the next reply.
     */
    private final class ResponseHandler implements ReplyHandler<T> {
        @Override
        public void onHtmlMessage(final ItemListRequest request, final T source) {

            final List<FyiConfiguration> configurations = convertNotifications( request.getItems() );

            boolean notify = false;

            // A reply is routed to pendingSetConfigs only if that map is non-empty. An empty reply
            // releases every pending listener at once. Otherwise the sorted, joined key names must
            // match a stored key. Example: items keyed "b" then "a" give the set [a, b], and only
            // the entry under join([a, b]) is released.
            if ( ! pendingSetConfigs.isEmpty() ) {
                List<BaseListener> pending;
                if ( configurations.isEmpty() ) {

                    pending = new ArrayList();

                    for ( List<BaseListener> listeners : pendingSetConfigs.values() ) {
                        pending.addAll( listeners );
                    }

                    pendingSetConfigs.clear();
                } else {

                    Set<String> names = new TreeSet();

                    for ( FyiConfiguration configuration : configurations ) {
                        names.add( configuration.getKey().getName() );
                    }

                    String key = EscapeUtils.join( names );

                    pending =  pendingSetConfigs.remove( key );
                }

                if ( pending != null ) {
                    final List<BaseListener> toNotify = pending;
                    runOnExecutor( new Runnable() {
                        @Override
                        public void run() {
                            for (BaseListener listener : toNotify) {
                                try {
                                    ((ConfigurationWatcher)listener).onConfigurationsUpdated( request.getVersion(), new ArrayList( configurations ) );
                                } catch ( Exception e ) {
                                    AppContext.getInstance().getLogger().reportException( e );
                                }
                            }
                        }
                    } );
                    // A reply consumed by pending set listeners is not stored as meta
                    // configuration and does not wake meta listeners.
                    notify = true;
                }
            }

            if ( !notify ) {
                // Appends to the cached list and marks it loaded before notifying, so listeners
                // added after this point are answered synchronously from the cache.
                notifications.addAll( configurations );
                notificationsVersion.set( request.getVersion() );
                notificationsLoaded.set( true );

                // notify meta configuration listeners
                final List<BaseListener> pending = new ArrayList(metaConfigListeners);
                metaConfigListeners.clear();
                runOnExecutor( new Runnable() {
                    @Override
                    public void run() {
                        for ( BaseListener listener : pending) {
                            try {
                                ((ConfigurationWatcher)listener).onConfigurationsUpdated( notificationsVersion.get(), new ArrayList( notifications ) );
                            } catch ( Exception e ) {
                                AppContext.getInstance().getLogger().reportException( e );
                            }
                        }
                    }
                } );
            }
        }

        /**
         * Collapses items by key; items with a null key are skipped. The first item for a key sets
         * visibility, deletion, text, enabled (from isRead) and canDisable (from isArchived). Each
         * item with a topic and a non-null source adds property bounds under that topic. The
         * output keeps the order in which keys first appear.
         */
        private List<FyiConfiguration> convertNotifications( List<NotificationMessage> items ) {
            Map<InternedKey, FyiConfiguration> configMap = new LinkedHashMap();

            Set<InternedKey> readKeys = new LinkedHashSet();

            for ( NotificationMessage next : items ) {
                if ( next.getKey() != null ) {
                    FyiConfiguration config = configMap.get(next.getKey());

                    if (config == null) {
                        config = new FyiConfiguration(next.getKey(), next.isVisible(), next.isDeleted(),
                                next.getText());
                        config.setEnabled(next.isRead());
                        config.setCanDisable(next.isArchived());

                        configMap.put(next.getKey(), config);
                    }

                    if ( next.getTopic() != null ) {
                        PropertyBounds propertyBounds = next.getSource();
                        if ( propertyBounds != null ) {
                            config.getPropertyBounds().put(next.getTopic(), propertyBounds);
                        }
                    }

                    if ( next.isRead() ) {
                        readKeys.add( next.getKey() );
                    }
                }
            }

            List<FyiConfiguration> result = new ArrayList();

            for ( Map.Entry<InternedKey, FyiConfiguration> next : configMap.entrySet() ) {
                result.add( next.getValue() );
            }

            return result;
        }

        /**
         * Stores the received user configuration and notifies the waiting configuration listeners.
         *
         * @param message  message with list of configuration items
         * @param source
         */
        @Override
        public void onConfigurationRequest(ConfigurationListMessage message, T source) {

            // Replies are appended to configs. The version and loaded flag are set before the
            // executor task runs, so the task sees this reply's version.
            final List<FyiConfiguration> configurations = convertNotifications( message.getItems() );

            configs.addAll( configurations );
            configVersion.set( message.getVersion() );
            configLoaded.set ( true );

            // notify user's configuration listeners
            final List<BaseListener> pending = new ArrayList(userConfigListeners);
            userConfigListeners.clear();
            runOnExecutor( new Runnable() {
                @Override
                public void run() {
                    for ( BaseListener listener : pending) {
                        try {
                            ((ConfigurationObserver)listener).onConfigurationsReceived( configVersion.get(), new ArrayList( configs ) );
                        } catch ( Exception e ) {
                            AppContext.getInstance().getLogger().reportException( e );
                        }
                    }
                }
            } );

        }

        @Override
        public void onUserTypeConfigurationRequest(UserTypeConfigurationRequest message, T source) {

            // The waiting list is found by the same key scheme used for pendingSetConfigs: the
            // TreeSet of key names joined into one string.
            final List<FyiConfiguration> configurations = convertNotifications( message.getItems() );

            Set<String> names = new TreeSet();

            for ( FyiConfiguration configuration : configurations ) {
                names.add(configuration.getKey().getName());
            }

            String key = EscapeUtils.join( names );
            final List<BaseListener> pending;
            // Removal happens under the map's lock, so one reply releases a given key's listeners
            // at most once.
            synchronized ( pendingKeyedConfigs ) {
                pending = pendingKeyedConfigs.remove(key);
            }
            final int version = message.getVersion();

            if ( pending != null  ) {
                runOnExecutor( new Runnable() {
                    @Override
                    public void run() {
                        for ( BaseListener listener : pending) {
                            try {
                                ((ConfigurationObserver)listener).onConfigurationsReceived( version, new ArrayList( configurations ) );
                            } catch ( Exception e ) {
                                AppContext.getInstance().getLogger().reportException( e );
                            }
                        }
                    }
                } );
            }

        }

        @Override
        public void onSubscribeMessage(final DeliveryPrefs.DeliveryPrefsResponse message) {
            List<BaseListener> pending;
            pending = new ArrayList(deliveryPrefsListeners);
            deliveryPrefsListeners.clear();

            runOnExecutor( new Runnable() {
                @Override
                public void run() {
                    for ( BaseListener listener : pending) {
                        try {
                            if ( listener instanceof ExtendedListener) {
                                ((ExtendedListener)listener).onEvent( message );
                            }
                        } catch ( Exception e ) {
                            AppContext.getInstance().getLogger().reportException( e );
                        }
                    }

                }
            } );
        }

        @Override
        public void onHtmlReply(final HtmlReply response, T from) {

            List<BaseListener> pending;
            pending = new ArrayList(htmlrListeners);
            htmlrListeners.clear();

            for ( final BaseListener listener : pending) {
                runOnExecutor( new Runnable() {
                    @Override
                    public void run() {
                            ((ObjectListener)listener).onObject( response );
                    }
                } );
            }
        }

        @Override
        public void onNotificationGroup(NotificationGroup group, T fromNo) {

            Callbacks.Category categoryType = group.getGroupType();

            // A MORE group drops the waiting get-more listeners without calling them; the group
            // itself still goes to the registry below.
            if ( categoryType == Callbacks.Category.MORE ) {
                moreNotificationListeners.clear();
            }

                // The badge is queued before the notifications, and with a single-thread executor
                // listeners see the count first.
                registry.dispatchBadge( Callbacks.Kind.NOTIFICATION, categoryType, group.getVersion(), group.getBadgeCount().intValue() );
                registry.dispatchNotifications( categoryType, group.getNotifications() );
        }

        @Override
        public void onBadgeNumberGroup(NotificationGroup.BadgeNumberGroup message, T from) {
            // Reports the group badge under Kind.BADGE and Category.SUBSCRIPTION.
            registry.dispatchBadge( Callbacks.Kind.BADGE, Callbacks.Category.SUBSCRIPTION, message.getVersion(), message.getBadgeCount() );
        }

        @Override
        public void onUpdateNotification(Notification.UpdateNotification message, T from) {
            FyiNotification notification = message.build();

            Integer badgeCount = message.getBadge();
            // The badge is dispatched before the null check on notification. A badge with a null
            // notification is not dispatched.
            if ( badgeCount != null && notification != null ) {
                // The badge uses the built notification's version.
                registry.dispatchBadge( Callbacks.Kind.NOTIFICATION, Callbacks.Category.SUBSCRIPTION, notification.getVersion(), badgeCount.intValue() );
            }
            if ( notification != null ) {
                registry.updateNotification( notification );
            } else {
                // build() returned null, so the raw message is logged as JSON for diagnosis.
                AppContext.getInstance().getLogger().logWarning( "Unknow notification received: " + message.serialize( MessageWriter.Encoding.JSON_ENCODING) );
            }
        }

        @Override
        public void onBadgeMessage(DisclaimerRequest m, T f) {
            // Disclaimers are cached before the callback, so a repeat requestDisclaimer for the
            // same keys is answered synchronously. The callback entry stays in
            // disclaimerCallbacks.
            registry.storeConfigs( m );
            Listener listener = disclaimerCallbacks.get(m.getKeys());
            if ( listener != null) {
                listener.onMessage(m);
            }
        }
        @Override
        public void onReplyWithKey(TypedKey key, int code, String message, T from) {

            // Replies carrying text pass that text to onStringValue. With no list for the key, the
            // text is only logged at debug level.
            List<BaseListener> listeners = requestListeners.get(key);

            if ( listeners != null) {
                final List<BaseListener> pending = new ArrayList(listeners);
                listeners.clear();

                runOnExecutor( new Runnable() {
                    @Override
                    public void run() {
                        for ( BaseListener listener : pending ) {
                            try {
                                listener.onStringValue( message );
                            } catch ( Exception e ) {
                                AppContext.getInstance().getLogger().reportException( e );
                            }
                        }
                    }
                } );

            } else {
                AppContext.getInstance().getLogger().logDebug( message );
            }
        }

        @Override
        public void onReply(TypedKey key, final int code, T source) {
            // Replies with only a status code pass the code to onIntValue. An unknown key is
            // reported back to the transport together with its source.
            List<BaseListener> listeners = requestListeners.get(key);

            if ( listeners != null) {
                final List<BaseListener> pending = new ArrayList(listeners);
                listeners.clear();

                runOnExecutor( new Runnable() {
                    @Override
                    public void run() {
                        for ( BaseListener listener : pending ) {
                            try {
                                listener.onIntValue( code );
                            } catch ( Exception e ) {
                                AppContext.getInstance().getLogger().reportException( e );
                            }
                        }
                    }
                } );

            } else {
                transport.handle( "Unrecognized OK messaged received", source );
            }
        }


    }
}
