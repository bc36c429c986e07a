package atws.shared.gcm;

/**
 * Notify listeners about GCM availability details
 */
public interface GcmAvailabilityListener {
    /**
     * Called once per registration outcome, on the registration worker thread.
     */
    void onAvailabilityChanged(GcmAvailability status);
}
