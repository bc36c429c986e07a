/*
 * Defers actions until the platform singleton is ready. If the platform is already initialized at
 * construction, it is captured and runWhenReady runs each action at once on the caller's thread.
 * Otherwise a receiver is registered for the ready broadcast and actions are queued. When the
 * broadcast arrives, the queued actions are posted to the activity's UI thread and the receiver
 * unregisters itself.
 */
package atws.activity.base;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import app.LogUtils;

import atws.app.TwsApp;
import atws.app.TwsPlatform;

import java.util.LinkedList;
import java.util.List;

public class PlatformReadyHelper {
	
	private final Activity activity;
	//  we begin with pending actions, and we will clear them when platform is ready.
	private volatile List<Runnable> pendingActions = new LinkedList<Runnable>();
	/**
	 * Stays null until the platform is ready; runWhenReady uses null to decide whether to queue.
	 */
	private TwsPlatform platform;
	
	public PlatformReadyHelper(Activity activity) {
		this.activity = activity;
		if (TwsPlatform.isInitialized()) {
			platform = TwsPlatform.getInstance();
		} else {
			Log.i("aTws", "********* Starting activity before system init done********");
			TwsApp.getInstance().registerReceiver(platformReadyReceiver, new IntentFilter("atws.app.service.PLATFORM_READY"));
		}
	}

	public TwsPlatform getPlatform() {
		return platform;
	}
	
	private final Runnable connectRunnable = new Runnable() {
		public void run() {
			platform.disable();
		}
	};
	
	private final Runnable disconnectRunnable = new Runnable() {
		public void run() {
			platform.enable();
		}
	};

	/**
	 * The connect action calls platform.disable() and the disconnect action calls
	 * platform.enable().
	 */
	public void connectWhenReady() {
		runWhenReady(connectRunnable);
	}

	public void disconnectWhenReady() {
		runWhenReady(disconnectRunnable);
	}

	public void runWhenReady(Runnable r) {
		if (platform != null) {
			r.run();
		} else {
			pendingActions.add(r);
		}
	}
	

	private BroadcastReceiver platformReadyReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				// The platform is captured before the action check, and finally always unregisters
				// the receiver. One broadcast therefore ends the listening even when it fails or
				// carries another action, and in that case the queue is never run.
				platform = TwsPlatform.getInstance();
				
				if ("atws.app.service.PLATFORM_READY".equals(intent.getAction())) {
					for (Runnable r : pendingActions) {
						activity.runOnUiThread(r);
					}
					pendingActions.clear();

					LogUtils.logValue(activity.getClass().getSimpleName() + " on service ready recieved", true);
				}
			} catch (Exception e) {
				LogUtils.logError("Error while processing on onBind task", e);
			} finally {
				TwsApp.getInstance().unregisterReceiver(platformReadyReceiver);	
			}
		}
	};

}
