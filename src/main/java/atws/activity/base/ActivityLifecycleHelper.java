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
	
	public void onResume() {
		BaseSubscription<?> subscription = host.getContent();
		if (subscription != null) {
			subscription.bindFragment(host);
			subscription.setSubscribed(true);
		}
	}

	public void onPause() {
		// no-op
	}

	public void onSaveState() {
		BaseSubscription<?> subscription = host.getContent();
		// Like onResume and onDestroy, this does nothing when the host has no content.
		if (subscription != null) {
			subscription.saveFragment(host);
			subscription.unbindFragment(host);
		}
	}
	
	public void onStop() {
		// no-op
	}

	public void onDestroy() {
		BaseSubscription<?> subscription = host.getContent();
		if (subscription != null) {
			// Unbinds and may destroy the fragment's subscription state on destroy.
			subscription.unbindFragment(host);
			subscription.destroyFragmentIfNeeded(host);
		}
	}
}
