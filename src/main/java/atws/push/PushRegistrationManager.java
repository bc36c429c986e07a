package atws.push;

import android.content.Context;

import app.LogUtils;

import atws.shared.app2.ComponentLocator;

import com.google.android.gms.iid.InstanceID;

/**
 * Registers the device with the push (GCM) service: asks the instance id for a token for the
 * caller's sender id, off the calling thread, and hands the result to the callback.
 */
public class PushRegistrationManager {

    /** The scope a GCM token is asked for. */
    private static final String SCOPE = "GCM";

    /** What the registration needs from its caller, and where its result goes. */
    public interface RegistrationCallback {
        String getSenderId();

        /** The sender id stored by the last registration. */
        String getClientId();

        /** The registration id (endpoint) stored by the last registration. */
        String getClientSecret();

        void onRegistered(RegistrationResult result);

        void onRegistrationError(String reason);
    }

    /** The endpoint the push service gave, and whether it is a new registration. */
    public static class RegistrationResult {
        private final String endpoint;
        private final boolean newRegistration;

        public RegistrationResult(String endpoint, boolean newRegistration) {
            this.endpoint = endpoint;
            this.newRegistration = newRegistration;
        }

        public String getEndpoint() {
            return endpoint;
        }

        /** True when nothing was registered before or it was registered for another sender. */
        public boolean isNewRegistration() {
            return newRegistration;
        }
    }

    public void register(final RegistrationCallback callback) {
        final Context context = ComponentLocator.getAppSettings().getContext();
        new Thread("PushRegistration") {
            @Override
            public void run() {
                try {
                    String senderId = callback.getSenderId();
                    String token = InstanceID.getInstance(context).getToken(senderId, SCOPE, null);
                    if (LogUtils.isEmpty(token)) {
                        callback.onRegistrationError("no registration id for sender " + senderId);
                        return;
                    }
                    boolean isNew = LogUtils.isEmpty(callback.getClientSecret())
                            || !LogUtils.equalsIgnoreEmpty(senderId, callback.getClientId());
                    callback.onRegistered(new RegistrationResult(token, isNew));
                } catch (Exception e) {
                    callback.onRegistrationError(String.valueOf(e.getMessage()));
                }
            }
        }.start();
    }
}
