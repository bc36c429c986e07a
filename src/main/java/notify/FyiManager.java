/*
 * Keeps a local cache of notifications delivered by an FyiEngine and pushes counts, item lists,
 * item configuration pages and saved configurations to registered NotificationListeners. connect
 * builds the engine on its first call and resumes it on later calls, registering sessionListener,
 * whose onItems strips out items already cached by id and appends the rest. Most requests go
 * through runTask, which drops the work with a logged failure while the engine is null, so connect
 * must run first, and clear detaches the engine again. The items, count and engine fields are
 * guarded by lock. setCallback must also be called before addCallback, markRead or any count push,
 * since those call the LineSource without a null check.
 */
package notify;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import app.DeviceIdentity;
import app.LogUtils;
import app.ThrottledLogger;
import com.raltara.service.PushDispatcher;
import app.dispatch.ClientSessionInit;
import app.core.AppContext;
import app.core.Reporter;
import app.config.FyiConfiguration;
import app.config.ConfigurationObserver;
import app.config.ConfigurationWatcher;
import app.config.PropertyBounds;
import app.config.PropertyType;
import app.core.message.Callbacks;
import app.core.message.Callbacks.Category;
import app.core.message.DisclaimerRequest;
import app.core.message.FyiEngine;
import app.core.message.FyiNotification;
import app.core.message.InternedKey;
import app.core.message.Listener;
import app.core.message.SubscriptionRequest.SetConfigurationListRequest;
import app.core.message.SubscriptionRequest.SetConfigurationRequest;
import app.core.message.SubscriptionRequest.SubscriptionParams;
import app.core.message.MessageWriter.Encoding;
import app.core.message.UserConfigurationResponse;
import app.core.model.JsonMessage;
import app.core.model.JsonPropertySetter;
import app.core.protocol.BaseListener;
import app.core.protocol.MessageTransport;
import app.core.protocol.MessageTypes.StatusCode;
import app.core.protocol.ObjectListener;
import app.handlers.FyiHandler;
import app.handlers.JsonMessageHandler;
import s.lookup.LineSource;
import pricing.TradingControl;

public class FyiManager {
	
	/**
	 * Cached notifications in arrival order; the last one is the paging cursor for requestPage.
	 */
	private final List<FyiNotification> items;
	
	/**
	 * Null until connect runs initEngine and null again after clear; runTask copies it into a
	 * local before use.
	 */
	private FyiEngine<JsonMessageHandler> engine;
	private final Object lock = new Object();
	/**
	 * The total from the engine's last onEvent, reset by connect and clear; listeners always see
	 * it plus the callback's pending count.
	 */
	private int count;
	private JsonPropertySetter<JsonMessageHandler> engineSession;
	/**
	 * Volatile because it is set by connect, stop, toggle and the MORE-page check without holding
	 * lock; after a MORE page it is true only when that page came back full.
	 */
	private volatile boolean active;
	/**
	 * Copy-on-write, so the notify loops can iterate while listeners are added or removed without
	 * a ConcurrentModificationException.
	 */
	private final List<NotificationListener> listeners = new CopyOnWriteArrayList<NotificationListener>();
	/**
	 * Upper bound on cached items that loadMore will page up to.
	 */
	private final int limit;
	/**
	 * Page size for refresh, and the smaller request loadMore makes near the limit.
	 */
	private final int batchSize;
	private LineSource callback;

	static {
		// The Reporter's methods read LOG only when they are called, which matters because static
		// initializers run in textual order and LOG is assigned after this block.
		AppContext.setInstance(new AppContext(new Reporter() {
			
			public void logInfo(String msg) {
				LOG.logTrace(msg);
			}
			
			public void logError(String msg) {
				// Error reports are forwarded only while ThrottledLogger debug logging is enabled.
				if (isEnabled()) {
					LOG.logDebug(msg);
				}
			}

			public void logDebug(String msg) {
				LOG.logSevere(msg);
			}

			public void logWarning(String msg) {
				LOG.logInfo(msg);
				
			}

			public boolean isEnabled() {
				return ThrottledLogger.isDebugEnabled();
			}

			public void reportException(Exception ex) {
				LOG.logError("", ex);
			}
		}));
	}
	
	private static final ThrottledLogger LOG = new ThrottledLogger("FYI: ");
	
	public void setCallback(LineSource callback) {
		this.callback = callback;
	}

    /**
     * Receives engine events and is registered again on every connect; each handler runs on
     * whatever thread the engine calls it from.
     */
    private final Callbacks sessionListener = new Callbacks() {

		public void onEvent(Kind kind, Category category, int current, int total) {
			// The total is stored under lock but pushed after the lock is released, so listener
			// code never runs while holding it.
			synchronized (lock) {
				count = total;
			}
			notifyListenersCount(total);
		}

		// For a single updated item, waits for the engine's configuration list and then merges the
		// item into its cached copy through updateItem; a new observer is registered on each call.
		public void onItem(Category type, final FyiNotification item) {
			runTask(new EngineTask() {
				public void execute(FyiEngine<JsonMessageHandler> engine) {
					engine.addConfigListener(new ConfigurationObserver() {

						public void onConfigurationsReceived(int version, List<FyiConfiguration> items) {
							updateItem(item, items);
						}

						public void onStringValue(String msg) {
							LogUtils.logFailure(msg);
						}

						public void onIntValue(int value) {
						}

					});
				}
			});
		}

		// Splits a page by id against the cache. Example: cache A,B and page B,C give duplicates
		// [B] and newItems [C]; the cache becomes A,B,C, listeners get [C], and B is replayed
		// through onItem so its changes merge into the cached B.
		public void onItems(Category type, List<FyiNotification> items) {
			List<FyiNotification> duplicates = new LinkedList<FyiNotification>();
			// Works on a copy so that removeAll below never alters the caller's list.
			List<FyiNotification> newItems = new LinkedList<FyiNotification>(items);
			synchronized (lock) {
				for (FyiNotification item1 : newItems) {
					for (FyiNotification item2 : FyiManager.this.items) {
						if (item2.getId().equals(item1.getId())) {
							duplicates.add(item1);
						}
					}
				}
				newItems.removeAll(duplicates);
				FyiManager.this.items.addAll(newItems);
			}
			// Uses the size after duplicates are removed. Example with limit 50 and batchSize 20:
			// 20 new items set active to true, and 7 set it to false.
			if (Category.MORE.equals(type)) {
				int count = newItems.size();
				active = (count == limit) || (count == batchSize);
			}
			for (FyiNotification item : newItems) {
				LOG.logInfoFlag("Recived notification:" + item, true);
			}
			for (FyiNotification item : duplicates) {
				LOG.logInfoFlag("Updated notification:" + item, true);
			}
			notifyListeners(newItems);
			// emulate onItem() event for cached updated items
			for (FyiNotification duplicate : duplicates) {
				onItem(type, duplicate);
			}
		}

	};

	

    /**
     * Work that needs a live engine; runTask supplies the current one or skips the task.
     */
    private interface EngineTask {

		void execute(FyiEngine<JsonMessageHandler> engine);
	}

	public FyiManager(int limit, int batchSize) {
		items = new ArrayList<FyiNotification>();
		this.limit = limit;
		this.batchSize = batchSize;
	}

	public boolean isActive() {
		return active;
	}

	public LineSource getCallback() {
		return callback;
	}

	/**
	 * Resets count and sets active, then under lock decides between first start and resume; the
	 * decision is copied into a final local so the anonymous task can read it. Only a first start
	 * subscribes confName.
	 */
	public void connect(final String confName) {
		boolean resume = false;
		synchronized (lock) {
			count = 0;
			active = true;
			if (engine == null) {
				initEngine();
			} else {
				resume = true;
			}
		}
		final boolean action = resume;
		runTask(new EngineTask() {
			public void execute(FyiEngine<JsonMessageHandler> engine) {
				engine.addListener(sessionListener);
				if (action) {
					engine.resumeSubscription();
				} else {
					subscribe(confName);
				}
			}
		});
	}

	/**
	 * Runs under lock from connect. The transport sends each engine request as a ClientSessionInit
	 * through TradingControl with an FyiHandler bound to engineSession, which is whatever
	 * handleBatch last stored, so a request sent before any handleBatch passes null.
	 */
	private void initEngine() {
		String hardwaerId = DeviceIdentity.getInstance().getModel();
		engine = new FyiEngine<JsonMessageHandler>(new MessageTransport<JsonMessageHandler>() {
		
			public void handleRequest(JsonMessage request) {
				TradingControl.getInstance().send(new ClientSessionInit(request), new FyiHandler(engineSession, FyiManager.this));
			}

			public void handle(String msg, JsonMessageHandler resetHandler) {
				LOG.logSevere(msg);
			}

			public boolean isReady() {
				return false;
			}

			public void handleBatch(JsonPropertySetter<JsonMessageHandler> handler) {
				engineSession = handler;
			}
			
		}, hardwaerId);
		LOG.logInfoFlag("FYI engine init done", true);
	}

	/**
	 * Only clears active and signals onChanged to each listener; the cache and the engine stay as
	 * they are.
	 */
	public void stop() {
		active = false;
		for (NotificationListener listener : listeners) {
			listener.onChanged();
		}
	}

	/**
	 * Reads the size without lock. Example with limit 50 and batchSize 20: size 0 or 20 requests
	 * 50, size 35 (35 + 20 ≥ 50) requests 20, and size 50 or more requests nothing.
	 */
	public void loadMore() {
		int size = items.size();
		if (size < limit) {
			if ((size == 0) || ((size + batchSize) < limit)) {
				requestPage(limit);
			} else {
				requestPage((batchSize < limit ? batchSize : limit)); 
			}
		}
	}

	public void refresh() {
		requestPage(batchSize);
	}

	/**
	 * The cursor is read when the task runs, and results arrive through sessionListener.onItems;
	 * the LoggingCallback only logs the reply.
	 */
	private void requestPage(final int pageSize) {
		runTask(new EngineTask() {
			public void execute(FyiEngine<JsonMessageHandler> engine) {
				engine.requestMoreNotifications(new SubscriptionParams(pageSize, lastItemId()), new LoggingCallback(LOG));
			}
		});
	}

	/**
	 * Null on an empty cache, so the first page starts from the beginning.
	 */
	private String lastItemId() {
		int i = items.size() - 1;
		FyiNotification last = (i > -1) ? items.get(i) : null;
		return last != null ? last.getId() : null;
	}

	/**
	 * Builds a zero-size subscription with the normalized endpoint, the device hardware id as
	 * target and the MTA status filter; the result goes to the caller's callback.
	 */
	public void register(final String confName, final BaseListener callback) {
		runTask(new EngineTask() {

			public void execute(FyiEngine<JsonMessageHandler> engine) {
				SubscriptionParams params = new SubscriptionParams(0);
				params.setEndpoint(normalizeTarget(confName));
				params.setTarget(DeviceIdentity.getInstance().getHardwareId());
				params.getFilters().add(StatusCode.MTA);
				engine.subscribe(params, callback);
			}
			
		});
		
	}

	/**
	 * Runs the task synchronously on the caller's thread; with no engine the task is dropped and
	 * no listener passed to it is ever called.
	 */
	private void runTask(EngineTask task) {
		FyiEngine<JsonMessageHandler> engine = this.engine;
		if (engine == null) {
			LogUtils.logFailure("FYIEngine is null, execution failed.");
		} else {
			task.execute(engine);
		}
	}

	public void subscribe(String confName) {
		register(confName, new LoggingCallback(LOG));
	}

	/**
	 * Unsubscribes first and re-registers only after the unsubscribe succeeds: with flag true
	 * under confName, otherwise under "-1". On failure the message is logged and callback is never
	 * called.
	 */
	public void updateRegistration(final String confName, final boolean flag, final BaseListener callback) {
		runTask(new EngineTask() {

			public void execute(FyiEngine<JsonMessageHandler> engine) {
				engine.unsubscribe(confName, new BaseListener() {

					public void onStringValue(String msg) {
						LogUtils.logFailure(msg);
					}

					public void onIntValue(int value) {
						register(flag ? confName : "-1", callback);
					}
				});
			}
			
		});
	}

	/**
	 * The watcher receives deep copies, so changes it makes never reach the engine's own list.
	 */
	public void addConfigurationWatcher(final ConfigurationWatcher watcher) {
		runTask(new EngineTask() {

			@Override
			public void execute(FyiEngine<JsonMessageHandler> engine) {
				engine.addMetaConfigListener(new AbstractLoggingCallback() {

					@Override
					public void onConfigurationsUpdated(int updatedVersion, List<FyiConfiguration> updatedMetaConfig) {
						List<FyiConfiguration> updated = copyItems(updatedMetaConfig);
						watcher.onConfigurationsUpdated(updatedVersion, updated);
					}
				});
			}
			
		});
	}
	

	public void addConfigurationObserver(final ConfigurationObserver observer) {
		runTask(new EngineTask() {
			public void execute(FyiEngine<JsonMessageHandler> engine) {
				engine.addConfigListener(observer);
			}
			
		});
	}
	
	/**
	 * Keeps the order and calls duplicate on each entry; a null list throws NullPointerException.
	 */
	public static List<FyiConfiguration> copyItems(List<FyiConfiguration> originals) {
		List<FyiConfiguration> items = new ArrayList<FyiConfiguration>(originals.size());
		for (FyiConfiguration conf : originals) {
			items.add(conf.duplicate());
		}
		return items;
	}

	/**
	 * Edits items in place: each user configuration whose key value has no match in reference is
	 * logged and removed. Example: items X,Y against reference X leaves only X.
	 */
	public static void checkDiscrepancy(List<FyiConfiguration> items, List<FyiConfiguration> reference) {
		for (Iterator<FyiConfiguration> iter = items.iterator(); iter.hasNext(); ) {
			FyiConfiguration conf = iter.next();
			InternedKey key = conf.getKey();
			String type = key.getValue();
			FyiConfiguration metaConf = findByType(reference, type);
			if (metaConf == null) {
				LogUtils.logFailure("There is discrepancy between user and meta configs with type: " + key);
				iter.remove();
			} 
		}
	}

	/**
	 * Returns the first configuration whose key value equals type, or null when none does.
	 */
	public static FyiConfiguration findByType(List<FyiConfiguration> items, String type) {
		for (FyiConfiguration conf : items) {
			if (conf.getKey().getValue().equals(type)) {
				return conf;
			}
		}
		return null;
	}
	

	/**
	 * Matches the first disclaimer whose user key equals key and returns its getUserId value; on
	 * no match it logs and returns "".
	 */
	public static String getDisclaimer(DisclaimerRequest request, InternedKey key) {
		for (UserConfigurationResponse disclaimer : request.getDisclaimers()) {
			if (disclaimer.getUserKey().equals(key)) {
				return disclaimer.getUserId();
			}
		}
		LogUtils.logFailure("Disclaimer message by requested type was not found");
		return "";
	}

	/**
	 * Duplicates are skipped by equals; a newly added listener immediately gets the current count
	 * and items.
	 */
	public void addCallback(NotificationListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
			sendCurrentState(listener);
		}
	}

	/**
	 * The count is read without lock, while the cached list and the callback's pending items are
	 * copied together under lock and delivered after it is released.
	 */
	private void sendCurrentState(NotificationListener listener) {
		listener.onCount(count + callback.getPendingCount());
		List<FyiNotification> items;
		synchronized (lock) {
			items = new ArrayList<FyiNotification>(this.items);
			items.addAll(callback.getPendingItems(this.items));
		}
		listener.onItems(items);
	}

	public void removeListener(NotificationListener listener) {
		listeners.remove(listener);
	}

	public void addListener(NotificationListener listener) {
		addCallback(listener);
	}

	/**
	 * The disclaimer text of the given notification type, or "" when the reply carries none.
	 */
	public static String extractDisclaimerText(DisclaimerRequest request, InternedKey type) {
		return getDisclaimer(request, type);
	}

	/**
	 * The user configurations go to the observer once they are loaded (at once when they are).
	 */
	public void requestConfigurations(ConfigurationObserver observer) {
		addConfigurationObserver(observer);
	}
	
	/**
	 * Wraps the single key in a list for the engine.
	 */
	public void requestDisclaimer(final InternedKey key, final Listener listener) {
		runTask(new EngineTask() {
			public void execute(FyiEngine<JsonMessageHandler> engine) {
				List<InternedKey> keys = new ArrayList<InternedKey>();
				keys.add(key);
				engine.requestDisclaimer(keys, listener);
			}
			
		});
	}
	
	/**
	 * Marks the disclaimer of the single key as read on the engine.
	 */
	public void sendItemWithCallback(final InternedKey key, final BaseListener listener) {
		runTask(new EngineTask() {
			public void execute(FyiEngine<JsonMessageHandler> engine) {
				List<InternedKey> keys = new ArrayList<InternedKey>();
				keys.add(key);
				engine.markDisclaimerRead(keys, listener);
			}
			
		});
	}

	/**
	 * When the callback handles the read itself, listeners only get a fresh total with the new
	 * pending count; otherwise the engine marks it and failures are logged. The cached item is not
	 * changed here.
	 */
	public void markRead(final String id) {
		if (callback.markRead(id)) {
			notifyListenersCount(count);
		} else {
			runTask(new EngineTask() {

				public void execute(FyiEngine<JsonMessageHandler> engine) {
					engine.markRead(id, true, new BaseListener() {
	
						public void onStringValue(String msg) {
							LogUtils.logFailure(msg);
						}
	
						public void onIntValue(int value) {
						}
					});
				}
			});
		}
	}
	
	public void requestHtml(final String id, final ObjectListener listener) {
		runTask(new EngineTask() {
			public void execute(FyiEngine<JsonMessageHandler> engine) {
				engine.requestHtml(id, listener);
			}
		});
	}

	private void notifyListeners(List<FyiNotification> items) {
		for (NotificationListener listener : listeners) {
			listener.onItems(items);
		}
	}

	private void notifyItemPages(FyiNotification item, List<FyiConfiguration> metaItems) {
		for (NotificationListener listener : listeners) {
			listener.onItemPages(item, metaItems);
		}
	}
	
	/**
	 * The pending count is read again for each listener, so the totals can differ if it changes
	 * during the loop.
	 */
	private void notifyListenersCount(int count) {
		for (NotificationListener listener : listeners) {
			listener.onCount(count + callback.getPendingCount());
		}
	}
	
	private void notifyUpdated(List<FyiConfiguration> items) {
		for (NotificationListener listener : listeners) {
			listener.onUpdated(items);
		}
	}

	private String normalizeTarget(String target) {
		// Empty or "-1" targets become "-1"; non-raltara targets get the gcm prefix.
		if ((LogUtils.isEmpty((CharSequence) target)) || ("-1".equals(target))) {
			return "-1";
		} else {
			return PushDispatcher.isRaltaraUrl(target) ? target : "gcm://mtws@" + target;
		}
	}

	/**
	 * Re-emits the first item as a subscription update and flips the active flag.
	 */
	public void toggle() {
		// Needs at least one cached item; on an empty list ArrayList.get throws
		// IndexOutOfBoundsException.
		FyiNotification item = items.get(0);
		sessionListener.onItem(Category.SUBSCRIPTION, item);
		active = !active;
	}

	/**
	 * After the configuration list arrives, notifyPending flips the enabled state of the item's
	 * type.
	 */
	public void subscribeItem(final FyiNotification item) {
		runTask(new EngineTask() {
			
			public void execute(FyiEngine<JsonMessageHandler> engine) {
				engine.addConfigListener(new ConfigurationObserver() {

					public void onStringValue(String msg) {
						LogUtils.logFailure(msg);
					}

					public void onIntValue(int value) {
					}

					public void onConfigurationsReceived(int userConfVersion, List<FyiConfiguration> userConfs) {
						notifyPending(item, userConfs);
					}
				});
			}
			
		});
	}
	
	/**
	 * Only the first configuration with the item's key is used; with no match nothing is sent. The
	 * local flag changes only after the engine confirms, and updateItem then pushes the whole
	 * list.
	 */
	private void notifyPending(final FyiNotification item, final List<FyiConfiguration> configs) {
		runTask(new EngineTask() {

			public void execute(FyiEngine<JsonMessageHandler> engine) {

				for (final FyiConfiguration fyi : configs) {
					// toggle the enabled state of the configuration matching the item's key
					if (LogUtils.areEqual(fyi.getKey(), item.getKey())) {
						final boolean enabled = !fyi.getEnabled();
						SetConfigurationListRequest request = SetConfigurationListRequest.createList(enabled, new InternedKey[]{item.getKey()});
				        
						engine.setConfigurationList(request, new BaseListener() {

							public void onIntValue(int value) {
								fyi.setEnabled(enabled);
								updateItem(item, configs);
							}

							public void onStringValue(String msg) {
								LOG.logSevere(msg);
							}
						});
						break;
					}
				}
			}
		});
	}

	/**
	 * Merges into the first cached item with the same id and notifies outside the lock, passing
	 * the incoming item, not the merged cached one; if the id is not cached, nothing is sent.
	 */
	private void updateItem(FyiNotification item, List<FyiConfiguration> items) {
        int position = -1;
        synchronized (lock) {
            for (int i = 0; i < this.items.size(); i++) {
                FyiNotification existingItem = this.items.get(i);
                if (LogUtils.areEqual(existingItem.getId(), item.getId())) {
                    existingItem.merge(item);
                    position = i;
                    break;
                }
            }
        }

        if (position > -1) {
        	notifyItemPages(item, items);
        }
    }

	/**
	 * Sends one request per non-null bound of each configuration, or one request with the key and
	 * enabled flag when it has none. Example: bounds {P1: b, P2: null} yield one request for P1.
	 * Listeners are notified right after sending, before the engine replies.
	 */
	public void saveConfigurations(final List<FyiConfiguration> items, final BaseListener listener) {
		runTask(new EngineTask() {
			public void execute(FyiEngine<JsonMessageHandler> engine) {
				SetConfigurationListRequest batchRequest = new SetConfigurationListRequest();
				batchRequest.setEncoding(Encoding.JSON_ENCODING);

				for (FyiConfiguration item : items) {
					boolean i = false;
					Map<PropertyType, PropertyBounds> bounds = item.getBounds();
			        for (PropertyType p : bounds.keySet()) {
			            PropertyBounds b = bounds.get(p);
			            if(b != null) {
		
			                batchRequest.hasValue(new SetConfigurationRequest(item.getKey(), item.getSubtype(), p, b, item.getEnabled()));
			                
			                i = true;
			            }
			        }
			        if(!i) {
			            SetConfigurationRequest request = new SetConfigurationRequest(item.getKey());
			            request.setEnabled(item.getEnabled());
			            
			            batchRequest.hasValue(request);
			        }
				}
				engine.setConfigurationList(batchRequest, listener);
				notifyUpdated(items);
			}
		});
	}

	/**
	 * Empties the cache, zeroes count and detaches the engine under lock, then resets it outside
	 * the lock; listeners are not told. The next connect builds a new engine.
	 */
	public void clear() {
		FyiEngine<JsonMessageHandler> engine2;
		synchronized (lock) {
			items.clear();
			count = 0;
			engine2 = engine;
			engine = null;
		}
		if (engine2 != null) {
			engine2.reset();
			LOG.logInfoFlag("FYI engine destroy", true);
		}
	}
}
