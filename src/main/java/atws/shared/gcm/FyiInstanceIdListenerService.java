/*
 * When the instance ID token is refreshed, restarts GCM registration by starting
 * GcmRegistrationService with the sender id from the stored user settings. If no sender id is
 * stored, it only logs a failure.
 */
package atws.shared.gcm;

import android.content.Intent;

import app.LogUtils;

import atws.shared.persistent.UserPersistentStorage;
import atws.shared.persistent.PersistentSettings;

import com.google.android.gms.iid.InstanceIDListenerService;

/**
 * InstanceIDListenerService to listen for GCM registration id.
 */
public class FyiInstanceIdListenerService extends InstanceIDListenerService {

    @Override
    public void onTokenRefresh() {
        Intent intent = new Intent(FyiInstanceIdListenerService.this, GcmRegistrationService.class);
        String senderId = "";
        PersistentSettings settings = UserPersistentStorage.getSettings();
        // With no settings available, the sender id stays empty and the failure branch is taken.
        if (settings != null) {
            senderId = settings.getSenderId();
        }
        if (LogUtils.isNotEmpty(senderId)) {
            intent.putExtra(GcmRegistrationService.SENDER_ID, senderId);
            // No processor is registered on this path, so the service only logs the new token's
            // outcome.
            FyiInstanceIdListenerService.this.startService(intent);
        } else {
            LogUtils.logFailure("Sender id is empty. Cannot request registration id.");
        }
    }
}
