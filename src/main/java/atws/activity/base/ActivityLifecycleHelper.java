package atws.activity.base;

import atws.shared.activity.base.BaseSubscription;

/**
 * Forwards fragment lifecycle events to the host's content subscription.
 */
public class ActivityLifecycleHelper {

	private final DialogFragmentHost host; 
	
	public ActivityLifecycleHelper(DialogFragmentHost host) {
		this.host = host;
	}
	
	public void onStart() {
		BaseSubscription<?> subscription = host.getContent();
		if (subscription != null) {
			subscription.bindFragment(host);
			subscription.setSubscribed(true);
		}
	}

	public void onStop() {
		// no-op
	}

	public void onPause() {
		BaseSubscription<?> subscription = host.getContent();
		// Like onStart and onResume, this does nothing when the host has no content.
		if (subscription != null) {
			subscription.saveFragment(host);
			subscription.unbindFragment(host);
		}
	}
	
	public void onRestart() {
		// no-op
	}

	public void onResume() {
		BaseSubscription<?> subscription = host.getContent();
		if (subscription != null) {
			// Unbinds and may destroy the fragment's subscription state on resume.
			subscription.unbindFragment(host);
			subscription.destroyFragmentIfNeeded(host);
		}
	}
}
