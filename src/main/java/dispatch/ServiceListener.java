package dispatch;

/**
 * Told when the list of services available to the session changes.
 */
public interface ServiceListener {
    void onServicesChanged();
}
