/*
 * The caller's side of GcmRegistrationService: it supplies the stored ids and receives the
 * outcome.
 */
package atws.shared.gcm;

public interface GcmRegistrationCallback {
    void onRegistrationComplete(String senderID, String registrationId, boolean authRequired);
    void onRegistrationError(String senderID, String msg);
    String getRegistrationId();
    String getSenderId();
}
