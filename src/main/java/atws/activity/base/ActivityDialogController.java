/*
 * Ties an activity's lifecycle to its subscription, the shared login monitor, the navigation
 * drawer and the activity's integer-id managed dialogs. The host supplies the activity and
 * subscription. onActivityCreated binds them and refreshes state, onActivityPaused and
 * onActivityStopped save and unbind them, and onActivityDestroyed releases the tracked current
 * activity. createDialogWithArgs resolves a dialog id in three steps: first the createDialog(id,
 * activity) overload, then FeatureIntroManager, then its own switch. onPrepareDialog adjusts
 * dialogs before each show. The market-halt dialog is built once and kept in fields, so later
 * halts rewrite the message of the same dialog.
 */
package atws.activity.base;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import app.LogUtils;

import atws.activity.navmenu.DoubleNavMenuDrawer;
import atws.activity.navmenu.NavMenuBlankActivity;
import atws.activity.navmenu.NavMenuDrawer;
import atws.activity.navmenu.NavMenuDrawerConfig;
import atws.activity.pageconfig.PageConfigMenuDialog;
import atws.app.AppRegistry;
import atws.app.LoginSubscription;
import atws.app.R;
import atws.app.SessionClient;
import atws.app.TwsPlatform;
import atws.shared.activity.alerts.Dialogs;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.ContactUsDialogTask;
import atws.shared.activity.login.LoginActLogic;
import atws.shared.activity.login.LoginStateHolder;
import atws.shared.activity.login.SelectAuthDialog;
import atws.shared.activity.pageconfig.MenuItemsProvider;
import atws.shared.activity.snapshot.BboExchangesDialog;
import atws.shared.activity.snapshot.SnapshotDialog;
import atws.shared.app.BaseClient;
import atws.shared.app.FeatureIntroManager;
import atws.shared.app.MainActivityHost;
import atws.shared.bulletin.BulletinPopupBlocker;
import atws.shared.app2.ActivityTracker;
import atws.shared.app2.AppHost;
import atws.shared.app2.ComponentLocator;
import atws.shared.dialog.BackgroundActivityDialog;
import atws.shared.dialog.MessageDialog;
import atws.shared.fyi.ExtendedFyiDialog;
import atws.shared.raltara.RaltaRaDispatcher;
import atws.shared.lang.ResourceLookup;
import atws.shared.persistent.AppPreferences;
import atws.shared.ui.component.VerticalEllipsisForConfig;
import atws.shared.util.ViewUtils;

import com.connection.auth2.AuthProcessor;
import com.connection.auth2.AuthToken;
import com.connection.auth2.SelectableAuthMethod;

import pricing.TradingControl;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class ActivityDialogController extends ActivityTracker {
	private final DialogHost host;
	/**
	 * Set only by the createNavMenu* methods and replaced on each call, so it stays null until one
	 * of them runs; the methods that use it check for null first.
	 */
	private NavMenuDrawer navMenu;
	/**
	 * Assigned only in the constructor, and only when isNavMenuAllowed() holds, so it can stay
	 * null for the controller's whole life; every use below checks it.
	 */
	private LoginSubscription connectionState;
	private PlatformReadyHelper platformHelper;
	/**
	 * Given to the timeout dialog (id 3) and the dialog with id 93; it runs the watchlist export
	 * and then stops the monitor's three tasks in order A, B, C.
	 */
	private final Runnable clearSessionRunnable = new Runnable() {
		@Override
		public void run() {
			SessionClient client = SessionClient.configureLoginMonitor();
			client.initFyiAndAppData().runWatchListExport();
			client.getTaskA().stop();
			client.getTaskB().stop();
			client.getTaskC().stop();
		}
	};

	/**
	 * Reads host.getActivity() when it runs rather than when the runnable is created, so it acts
	 * on whatever activity the host holds at that moment.
	 */
	private final Runnable showStartupDialogsRunnable = new Runnable() {
		@Override
		public void run() {
			showStartupDialogs(host.getActivity());
		}
	};
	
	/**
	 * Handed to dialog 93 so that finishing that dialog can continue into showLoginDialog.
	 */
	private final Runnable showLoginRunnable = new Runnable() {
		@Override
		public void run() {
			showLoginDialog();
		}
	};
	    
	public boolean isConnected() {
		// Reports false, not an error, when the constructor did not create the monitor.
		return connectionState == null ? false : connectionState.isLoggedIn();
	}
	
	public NavMenuDrawer getNavMenu() {
		return navMenu;
	}

	/**
	 * Returning false lets showLoginDialog go on to the startup dialogs; an override that returns
	 * true stops them.
	 */
	public boolean handleActivityEvent(Activity activity) {
		return false;
	}
	
	/**
	 * True when there is no BaseActivity or when it allowsRotation(); onActivityCreated then
	 * queues the platform helper's connect action.
	 */
	private boolean isNavMenuDisabled() {
		BaseActivity baseActivity = host.getBaseActivity();
		return baseActivity == null || baseActivity.allowsRotation(); 
	}

	/**
	 * Decides in the constructor whether connectionState is created; with no BaseActivity the
	 * monitor is still created.
	 */
	private boolean isNavMenuAllowed() {
		BaseActivity baseActivity = host.getBaseActivity();
		return baseActivity == null || baseActivity.allowsBackground();
	}

	public DrawerLayout createNavMenu(int layoutResId, AppCompatActivity activity) {
		return createNavMenuWithCallbacks(layoutResId, null, activity);
	}

	public DrawerLayout createNavMenuForView(View contentView, AppCompatActivity activity) {
		return createNavMenuViewWithCallbacks(contentView, null, activity);
	}

	public DrawerLayout createNavMenuWithParams(View contentView, AppCompatActivity activity, ViewGroup.LayoutParams params) {
		return createNavMenuViewWithParamsAndCallbacks(contentView, null, activity, params);
	}

	public DrawerLayout createNavMenuWithCallbacks(int layoutResId, NavMenuDrawerConfig config, AppCompatActivity activity) {
		// A non-null config selects the two-pane DoubleNavMenuDrawer; the caller uses the returned
		// DrawerLayout as the content root.
		navMenu = config != null
				? new DoubleNavMenuDrawer(layoutResId, activity, config)
				: new NavMenuDrawer(layoutResId, activity);
		return navMenu.getDrawerLayout();
	}

	public DrawerLayout createNavMenuViewWithCallbacks(View contentView, NavMenuDrawerConfig config, AppCompatActivity activity) {
		navMenu = config != null
				? new DoubleNavMenuDrawer(contentView, activity, config)
				: new NavMenuDrawer(contentView, activity);
		return navMenu.getDrawerLayout();
	}

	public DrawerLayout createNavMenuViewWithParamsAndCallbacks(View contentView, NavMenuDrawerConfig config,
	                                                            AppCompatActivity activity, ViewGroup.LayoutParams params) {
		navMenu = config != null
				? new DoubleNavMenuDrawer(contentView, activity, params, config)
				: new NavMenuDrawer(contentView, activity, params);
		return navMenu.getDrawerLayout();
	}
	
	public ActivityDialogController(DialogHost host) {
		this.host = host;
		// The helper is built before anything else, and it may register a broadcast receiver if
		// the platform is not yet initialized.
		this.platformHelper = new PlatformReadyHelper(host.getActivity());
		
		if (isNavMenuAllowed()) {
			connectionState = SessionClient.configureLoginMonitor().initFyiAndAppData();
		}
	}
	
	public TwsPlatform getPlatform() {
		return platformHelper.getPlatform();
	}

	public PlatformReadyHelper getPlatformHelper() {
		return platformHelper;
	}
	
	/**
	 * Call this when the activity is created; the order matters. The activity is recorded as
	 * current first. The subscription is unbound everywhere, then other registry entries are
	 * cleared or only hidden, and only after that is it bound again and marked subscribed.
	 */
	public void onActivityCreated() {
		Activity activity = host.getActivity();
		setCurrentActivity(activity);
		setCurrentActivityClass((Class<Activity>) activity.getClass());

		if(isNavMenuDisabled()) {
			platformHelper.connectWhenReady();
		}
		if (connectionState != null) {
			// The pause and stop handlers pass the activity to attachActivity; here null is passed
			// before bindActivity runs below.
			connectionState.attachActivity((Activity) null);
		}

		BaseSubscription subscription = host.getBaseSubscription();
		AppRegistry.unbindAll(subscription);

		// Without a held subscription the other registry entries are cleared; with one they are
		// only hidden, so they survive.
		if (!host.isSubscriptionHeld()) {
			AppRegistry.clearOthers(subscription, false);
		} else {
			AppRegistry.onHideAllExcept(subscription);
		}

		subscription.bindActivity(activity);
		if (connectionState != null) {
			connectionState.bindActivity(activity);
		}
		subscription.setSubscribed(true);

		// Blank nav-menu activities are bound but do not trigger a login-state refresh.
		if (!(activity instanceof NavMenuBlankActivity) && connectionState != null) {
			connectionState.refreshState();
		}

		// The configuration ellipsis on the decor view is set up from hasConfigurableItems, the
		// same check dialog 82 uses.
		VerticalEllipsisForConfig.setup(activity.getWindow().getDecorView(), hasConfigurableItems(activity));

		BaseActivity.updateToolbarIcons(activity);

		if (navMenu != null) {
			navMenu.updateHeaderInfo();
		}

		// The trading queue receives the activity last, after all bindings are in place.
		TradingControl.getInstance().getQueue().handleActivity(activity);
	}

	/**
	 * Runs only while logged in. If showMarketDataDialogIfNeeded has just shown dialog 93, the
	 * startup dialogs are skipped on this resume.
	 */
	public void checkLoginOnResume() {
		if (TradingControl.getInstance().isLoggedIn() &&
				!showMarketDataDialogIfNeeded(host.getActivity())) {
			showLoginDialog();
		}
	}

	/**
	 * Shows no login UI of its own: it runs the startup-dialog chain unless handleActivityEvent
	 * claims the activity.
	 */
	private void showLoginDialog() {
		if (!handleActivityEvent(host.getActivity())) {
			showStartupDialogsRunnable.run();
		}
	}

	public void onStartNavMenu() {
		if (navMenu != null) {
			navMenu.toggleDrawer();
		}
	}

	/**
	 * Saves the subscription's activity state before unbinding, so the saved state is taken while
	 * the activity is still bound.
	 */
	public void onActivityPaused() {
		Activity activity = host.getActivity();
		if (connectionState != null) {
			connectionState.attachActivity(activity);
		}

		BaseSubscription subscription = host.getBaseSubscription();
		subscription.saveActivity(activity);
		subscription.unbindActivity(activity);
	}

	public void onActivityStopped() {
		BaseSubscription subscription = host.getBaseSubscription();

		Activity activity = host.getActivity();
		if (connectionState != null) {
			connectionState.attachActivity(activity);
		}

		// Unlike the pause handler, this handler checks the subscription for null before unbinding
		// it and possibly destroying its activity state.
		if (subscription != null) {
			subscription.unbindActivity(activity);
			subscription.destroyActivityIfNeeded(activity);
		}
	}

	public void onActivityDestroyed() {
		TradingControl.getInstance().getQueue().removeActivity(host.getActivity());
		// Clears the tracked activity only if it is still this one, so a newer activity that has
		// already registered stays current.
		if (ActivityTracker.getCurrentActivity() == host.getActivity()) {
			setCurrentActivity(null);
		}
		// Queued on the helper: it runs at once if the platform is ready, otherwise once the ready
		// broadcast arrives.
		platformHelper.disconnectWhenReady();
	}

	public Dialog createDialog(int id) {
		return createDialogWithArgs(id, null);
	}

	/**
	 * Returns null when no step knows the id. createDialog(int) passes a null Bundle, so ids that
	 * read arg directly, such as 99, must come through this method with a real Bundle.
	 */
	public Dialog createDialogWithArgs(int id, Bundle arg) {
		Dialog dialog = null;
		final Activity activity = host.getActivity();
		if ((dialog = createDialog(id, activity)) == null) {
			if ((dialog = FeatureIntroManager.INSTANCE.createDialog(id, activity)) == null) {
				switch (id) {
					case 3:
						dialog = ViewUtils.createTimeoutDialog(activity, clearSessionRunnable);
						// Adds the read-only note at creation; onPrepareDialog refreshes it on
						// each later show.
						updateDialogForCode(id, dialog);
						break;
					case 36:
						// Builds the builder and dialog only once and keeps both. Each later call
						// reuses the same AlertDialog and only replaces its message with the
						// current pending list.
						if (marketHaltDialog == null && alertDialog == null) {
							marketHaltDialog = new MarketHaltDialogBuilder(activity);
							alertDialog = marketHaltDialog.create();
						}
						marketHaltDialog.showHaltedSymbols(SessionClient.configureLoginMonitor().getPendingMessages());
						dialog = alertDialog;
						break;
					case 39:
						// Without the login monitor this id yields no dialog.
						if (connectionState != null) {
							dialog = connectionState.getDialogFactory().createDialog();
						} else {
							dialog = null;
						}
						break;
					case 101:
						dialog = Dialogs.createCompleteApplicationDialog(activity);
						break;
					case 93:
						dialog = Dialogs.createPaperAccountDisclaimerDialog(activity, clearSessionRunnable, showLoginRunnable);
						break;
					case 99:
						dialog = ExtendedFyiDialog.create(activity, arg.getString("extended_html"));
						break;
					case 98:
						dialog = ViewUtils.createUpdateDialog(host.getActivity(), ViewUtils.getUpdateInfo(host.getActivity()));
						break;
					case 105:
						dialog = Dialogs.createNavMenuHintDialog(activity);
						break;
					case 82: {
						// The cast to MenuItemsProvider relies on hasConfigurableItems having
						// passed its instanceof check. Removing dialog 82 on dismiss makes the
						// next showDialog(82) build a fresh dialog from the current items instead
						// of reusing the cached one.
						if (hasConfigurableItems(activity)) {
							PageConfigurationDialog pageConfigurationDialog = new PageConfigMenuDialog(activity, (MenuItemsProvider) activity, host.isPageConfigurable());
							pageConfigurationDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface dialog) {
									activity.removeDialog(82);
								}
							});
							dialog = pageConfigurationDialog;
						} else {
							LogUtils.logFailure(String.format("Failed to create Page Configuration Menu since %s doesn't support it or nothing to configure", activity));
							dialog = null;
						}
						break;
						}
					case 122:
						dialog = SnapshotDialog.create(activity, arg);
						break;
					case 123:
						dialog = BboExchangesDialog.create(activity, arg);
						break;
					case 126:
						 // The listener acts only while TradingControl reports a connection;
						 // otherwise each choice is just logged.
						 dialog = new SelectAuthDialog(new SelectAuthDialog.SelectAuthListener() {
							 @Override
							 public void onDeviceSelected(AuthToken token) {
								 if (!TradingControl.getInstance().isConnected()) {
									 LogUtils.logFailure(String.format("LoginActLogic.authTokenSelected '%s' failed: already disconnected", token));
								 } else {
									 MainActivityHost loginSubscription = ComponentLocator.getAppHost().getMainHost();
									 LoginStateHolder loginStateHolder = null;
									 if (loginSubscription != null) {
										 loginStateHolder = loginSubscription.getLoginController();
									 }
									 AuthProcessor authInfo = loginStateHolder == null ? null : loginStateHolder.getAuthInfo();
									 // Only a SelectableAuthMethod can take the token. After the
									 // selection the session manager is reset, and the token is
									 // stored under the current account id; Map.put replaces any
									 // token saved earlier for that account.
									 if (authInfo instanceof SelectableAuthMethod) {
										 SelectableAuthMethod activeProcessor = (SelectableAuthMethod) authInfo;
										 activeProcessor.select(token);

										 TradingControl.getInstance().getConnection().getSessionManager().reset();

										 Map<String, AuthToken> tokens = LoginActLogic.readUserTokens();
										 tokens.put(SessionClient.configureLoginMonitor().getCurrentSession().getAccount().getId(), token);
										 LoginActLogic.saveUserTokens(tokens);

									 } else {
										 LogUtils.logFailure(String.format("LoginActLogic.authTokenSelected '%s' failed: wrong processor type %s", token, authInfo != null ? authInfo.getClass().getName() : "null"));
									 }
								 }
							 }

							 @Override
							 public void onReadOnlySelected() {
								 if (!TradingControl.getInstance().isConnected()) {
									 LogUtils.logFailure("LoginActLogic.onReadOnlyLogin failed: already disconnected");
								 } else {
									 MainActivityHost loginSubscription = ComponentLocator.getAppHost().getMainHost();
									 if (loginSubscription != null) {
										 // A read-only choice resets the session manager and then
										 // refreshes the main host's state, with no token
										 // selection.
										 TradingControl.getInstance().getConnection().getSessionManager().reset();
										 loginSubscription.refreshState();
									 } else {
										 LogUtils.logFailure("LoginActLogic.onReadOnlyLogin failed: loginSubscription is missing");
									 }
								 }
							 }

							@Override
							public void onCancelled() {
								// Cancelling the choice disconnects the client.
								BaseClient.getInstance().disconnect(true);
							}

							 @Override
							 public Context getContext() {
								 return host.getActivity();
							 }
						 }, arg);
						 break;
					case 135:
						dialog = ContactUsDialogTask.createDialog(activity, arg);
						break;
                    case 140: {
	                    // Both buttons run the same action, which requests exemption from battery
	                    // optimizations with request code 200. Cancelling and outside touches are
	                    // disabled, so the dialog can only close through a button.
	                    final BackgroundActivityDialog backgroundActivityDialog = new BackgroundActivityDialog(activity, 140, true, false);
	                    dialog = backgroundActivityDialog;
	                    backgroundActivityDialog.setMessage(ResourceLookup.getStringWithArg(R.string.REQUEST_ALLOW_BACKGROUND_ACTIVITY, "${keyApp}"));

	                    final Runnable doAction = new Runnable() {
	                        @Override
	                        public void run() {
		                          RaltaRaDispatcher.requestIgnoreBatteryOptimizations(activity, 200);
	                        }
                        };

                        backgroundActivityDialog.setPositiveButton(ResourceLookup.getString(R.string.OK), doAction);
	                    backgroundActivityDialog.setNegativeButton(ResourceLookup.getString(R.string.DISCARD), doAction);
	                    backgroundActivityDialog.setCancelable(false);
	                    backgroundActivityDialog.setCanceledOnTouchOutside(false);
	                    break;
                    }
				}
			}
		}
		return dialog;
	}

	/**
	 * True only for a MenuItemsProvider whose item list is non-null and non-empty; any other
	 * activity gets false.
	 */
	protected static boolean hasConfigurableItems(Activity activity) {
		if (activity instanceof MenuItemsProvider) {
			List menuItems = ((MenuItemsProvider) activity).getItems();
			return (menuItems != null && !menuItems.isEmpty());
		}

		return false;
	}

	/**
	 * Both fields are set together the first time dialog 36 is created; refreshMarketHaltDialog
	 * checks alertDialog to see whether that has happened.
	 */
	private AlertDialog alertDialog;
	private MarketHaltDialogBuilder marketHaltDialog;

	/**
	 * Keeps a single AlertDialog. haltedSymbols holds every symbol already shown, so that OK can
	 * take them off the pending list.
	 */
	private class MarketHaltDialogBuilder extends AlertDialog.Builder {
		private AlertDialog dialog;
		private final HashSet<String> haltedSymbols = new HashSet<String>();

		DialogInterface.OnClickListener okClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				SessionClient client = SessionClient.configureLoginMonitor();
				List<String> list = client.getPendingMessages();
				// Example: pending [A, B, C] with {A, B} already shown leaves [C]. The message
				// becomes "C" and dialog 36 is shown again on the current activity; if nothing is
				// left, no dialog is shown.
				list.removeAll(haltedSymbols);
				haltedSymbols.clear();
				if (!list.isEmpty()) {
					showHaltedSymbols(list);
					ActivityTracker.getCurrentActivity().showDialog(36);
				}
			}
		};

		MarketHaltDialogBuilder(Context context) {
			super(context);
			this.setPositiveButton(R.string.OK, okClickListener);
		}

		@Override
		public AlertDialog create() {
			// Returning the cached instance lets setMessage in showHaltedSymbols change the dialog
			// the user is already looking at.
			if (dialog == null) {
				dialog = super.create();
			}
			return dialog;
		}

		/**
		 * Records the symbols as shown and joins them with commas and no spaces: [A, B] becomes
		 * "A,B", which is formatted into the halt message.
		 */
		private void showHaltedSymbols(List<String> symbols) {
			haltedSymbols.addAll(symbols);
			StringBuilder builder = new StringBuilder();
			for (String symbol : symbols) {
				if (builder.length() > 0) {
					builder.append(",");
				}
				builder.append(symbol);
			}

			String message = ResourceLookup.getFormattedString(R.string.MARKET_DATA_HAS_BEEN_HALTED,
					builder.toString());
			create().setMessage(message);
		}

	}

	/**
	 * Runs before every show of a managed dialog. Dialog 3 has its read-only note recomputed,
	 * dialog 96 has its layout adjusted only while snapshots are enabled, and dialog 103 has its
	 * entry field emptied so old text does not return.
	 */
	public void onPrepareDialog(int id, Dialog dialog, Bundle arg) {
		ActivityDialogController.updateDialogForCode(id, dialog);
		if (id == 96) {
			if (TradingControl.getInstance().getSnapshotHolder().isEnabled()) {
				ViewUtils.adjustDialogLayout(dialog);
			}
		} else if (id == 103) {
			EditText edit = (EditText) dialog.findViewById(R.id.entry_edit);
			if (edit != null) {
				edit.setText("");
			}
		}
	}

	private static void updateDialogForCode(int id, Dialog dialog) {
		if (id == 3 && dialog instanceof MessageDialog) {
			MessageDialog msgDlg = (MessageDialog) dialog;
			SessionClient conn = SessionClient.configureLoginMonitor();
			// The note appears only when task A is active and the connection is read-only;
			// otherwise null removes any earlier note.
			boolean bTaskReadOnly = conn.getTaskA().isActive() && conn.isReadOnly();
			msgDlg.setExtraText((bTaskReadOnly) ? ResourceLookup.getString(R.string.NOTE_READ_ONLY_ACCESS_IS_ENABLED) : null);
		}
	}

	public void onKeyEvent(KeyEvent event) {
		char keyChar = (char) event.getUnicodeChar();

		// The first exception sets the static flag, which turns hotkeys off for every later key
		// event while the flag stays set.
		if (!ViewUtils.hotKeysDisabled) {
			try {
				PrivateHotkeyManager.instance().handleHotkey(keyChar, host.getActivity());
			} catch (Exception e) {
				ViewUtils.hotKeysDisabled = true;
				LogUtils.logError("PrivateHotKeyManager access error: " + e, e);
			}
		}
	}

	/**
	 * createDialog(36) runs showHaltedSymbols again with the current pending messages on the
	 * existing dialog and discards the return value. Nothing happens before the dialog has been
	 * built.
	 */
	public void refreshMarketHaltDialog() {
		if (alertDialog != null) {
			createDialog(36);
		}
	}

	public boolean showMarketDataDialogIfNeeded(Activity activity) {
		AppHost appHostSubscription = ComponentLocator.isInitialized() ? ComponentLocator.getAppHost() : null;
		// Shows dialog 93 and returns true only when ComponentLocator is initialized, its host
		// reports a market halt, and the activity is neither a BulletinPopupBlocker nor a
		// NavMenuBlankActivity.
		if (appHostSubscription != null && appHostSubscription.hasMarketHalt() &&
				!(activity instanceof BulletinPopupBlocker) &&
				!(activity instanceof NavMenuBlankActivity)
		) {
			activity.showDialog(93);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The user declined the watchlist import; the startup dialogs held back by it are shown now.
	 */
	public void onImportDeclined(Activity activity) {
		showStartupDialogs(activity);
	}

	/**
	 * Takes one path per call, in priority order: a pending upgrade on a main activity shows 101.
	 * Otherwise, when complete-application applies, the partition info is marked seen before 107
	 * is shown. Otherwise any feature intro requested in the intent is shown.
	 */
	public void showStartupDialogs(Activity activity) {
		if (activity != null) { // prevent NPE
			boolean isAppMainActivity = !(activity instanceof NavMenuBlankActivity);
			AppHost appHostSubscription = ComponentLocator.isInitialized() ? ComponentLocator.getAppHost() : null;
			if (appHostSubscription != null && appHostSubscription.hasPendingUpgrade() && isAppMainActivity) {
				activity.showDialog(101);
			} else {
				if (Dialogs.shouldShowCompleteApplication(activity)) {
					
					AppPreferences.INSTANCE.setPartitionInfoSeen(true);
					activity.showDialog(107);
				} else {
					FeatureIntroManager.INSTANCE.showIfRequested(activity, activity.getIntent());
				}
			}
		}
	}

	/**
	 * Everything the controller reads from its owner; getBaseSubscription must not return null for
	 * the create and pause handlers, which use it without a check.
	 */
	public interface DialogHost {
		BaseActivity getBaseActivity();

		Activity getActivity();
		
		BaseSubscription getBaseSubscription(); 
		
		boolean isSubscriptionHeld();
		
		boolean isPageConfigurable();
	}
}
