/*
 * Runs GCM token registration for a sender id and tracks whether Google Play services is usable.
 * registerForGcmService checks availability, then either reuses the processor's stored token or
 * starts this IntentService. To start the service, it records the sender id and processor in the
 * static pending tables. onHandleIntent fetches a token on the worker thread and reports it, or
 * the error, to the processor it removes from the table. Its finally block then clears the sender
 * id and notifies waiting status listeners. The static status holds the latest availability result
 * and is overwritten by checkAvailability and by each failure.
 */
package atws.shared.gcm;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;

import app.LogUtils;

import atws.ibkey.model.BaseIbKeyModel;
import atws.shared.app2.ComponentLocator;

import com.connection.auth2.AuthenticationHandler;
import com.google.android.gms.iid.InstanceID;
import com.raltara.service.PushDispatcher;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * IntentService service to perform GCM registration.
 */
public class GcmRegistrationService extends IntentService {

    /**
     * Intent extra key, also used by FyiInstanceIdListenerService to start this service.
     */
    static final String SENDER_ID = "senderId";
    /**
     * Volatile so that a status written on the worker thread is visible to getStatus on other
     * threads. It starts as AVAILABLE before any check.
     */
    private static volatile GcmAvailability status = GcmAvailability.AVAILABLE; // details of latest GCM availability check

    /**
     * A sender id is added once per started registration and removed once per finished one. For
     * example, starting "A" twice gives ["A","A"], and one finish leaves ["A"].
     */
    private static final List<String> pendingSenderIds = new ArrayList<String>(); // senderIds for which registration is pending
    /**
     * Keyed by sender id, so a second registration for the same id replaces the earlier processor.
     * The earlier one then never hears back.
     */
    private static final Map<String, GcmRegistrationCallback> pendingProcessors = new HashMap<String, GcmRegistrationCallback>(); // keep processors
    private static final List<GcmAvailabilityListener> statusListeners = new ArrayList<GcmAvailabilityListener>(); // listeners notified once about GCM availability details when pending registration ends

    public GcmRegistrationService() {
        super("GcmRegistrationService");
    }

    @Override
    public void onHandleIntent(Intent intent) {
        String senderId = null;
        try {
            if (intent == null) {
                throw new GcmException("Intent is null. Probably service is being restarted after its process has gone away. See IntentService.onStartCommand() javadoc.");
            }
            senderId = intent.getExtras().getString(SENDER_ID);
            if (BaseIbKeyModel.isDebugLogging()) {
                LogUtils.logValue("GcmRegistrationService - Requesting registration id for senderId: " + senderId, true);
            }
            InstanceID instanceID = InstanceID.getInstance(this);
            // An empty sender id becomes a GcmException, which the catch maps to INTERNAL_ISSUE.
            if(LogUtils.isEmpty(senderId)) {
                throw new GcmException("Sender id is empty. Cannot request registration id.");
            }
            if (AuthenticationHandler.isEnabled()) {
                LogUtils.logMessage("Requesting registration id for sender id: " + senderId);
            }
            // requesting registration token
            String registrationId = instanceID.getToken(senderId, "GCM", null);
            if (AuthenticationHandler.isEnabled()) {
                LogUtils.logMessage("GcmRegistrationService.onHandleIntent Registration id: " + registrationId);
            }
            GcmRegistrationCallback processor;
            synchronized (pendingProcessors) {
                // Removing the processor means it is notified at most once. A registration started
                // without one, as on token refresh, is only logged.
                processor = pendingProcessors.remove(senderId);
            }
            if (processor != null) {
                // The last argument is true for a freshly fetched token; a reused token is
                // reported with false.
                processor.onRegistrationComplete(senderId, registrationId, true);
            } else {
                LogUtils.logVerbose("GcmRegistrationService. no processor to notify registration for senderId=" + senderId);
            }
        } catch (GcmException e) {
            // Each failure type sets its own status before the processor hears of it. GcmException
            // gives INTERNAL_ISSUE, IOException gives CONNECTIVITY_ISSUE and SecurityException
            // gives INVALID_GPS. Other exceptions are not caught, though the finally block still
            // runs.
            status = GcmAvailability.INTERNAL_ISSUE;
            notifyRegistrationError(senderId, e);
        } catch (IOException e) {
            status = GcmAvailability.CONNECTIVITY_ISSUE;
            notifyRegistrationError(senderId, e);
        } catch (SecurityException e) {
            status = GcmAvailability.INVALID_GPS;
            notifyRegistrationError(senderId, e);
        } finally {
            // Whether we success or fail, notify listeners and clean senderId from the list of pending
            synchronized (pendingSenderIds) {
                // A null sender id, from a null intent, removes nothing, since only non-empty ids
                // are ever added.
                pendingSenderIds.remove(senderId);
            }
            // Listeners are flushed when any registration ends, even if others remain pending. If
            // "A" and "B" are pending, finishing "A" notifies and clears all listeners.
            notifyStatusListeners();
        }

    }

    private void notifyRegistrationError(String senderId, Exception e) {
        // Same single-notification rule as on success: the processor is removed before it is told.
        LogUtils.logException(e);
        GcmRegistrationCallback processor;
        synchronized (pendingProcessors) {
            processor = pendingProcessors.remove(senderId);
        }
        if (processor != null) {
            processor.onRegistrationError(senderId, e.getMessage());
        } else {
            LogUtils.logVerbose("GcmRegistrationService. no processor to notify error of registration for senderId=" + senderId);
        }
    }

    private void notifyStatusListeners() {
        // copyAndClear means each added listener is called once, and its callback runs outside the
        // list lock.
        for (GcmAvailabilityListener listener : copyAndClear(statusListeners)) {
            listener.onAvailabilityChanged(status);
        }
    }

    /**
     * The copy and the clear happen under the list's own lock, so no entry can slip in between
     * them.
     */
    private static <T> List<T> copyAndClear(List<T> list) {
        synchronized (list) {
            List<T> listCopy = new ArrayList<T>(list);
            list.clear();
            return listCopy;
        }
    }

    public static GcmAvailability getStatus() {
        return status;
    }

    /**
     * Returns true only while at least one registration is pending. Otherwise the listener is not
     * stored and will never be called, and getStatus already holds the current value.
     */
    public static boolean addStatusListener(GcmAvailabilityListener listener) {
        boolean notableEvent = false;
        synchronized (pendingSenderIds) {
            if (!pendingSenderIds.isEmpty()) {
                notableEvent = true;
                statusListeners.add(listener);
            }
        }
        return notableEvent;
    }

    /**
     * Returns whether the listener was still waiting.
     */
    public static boolean removeStatusListener(GcmAvailabilityListener listener) {
        synchronized (statusListeners) {
            return statusListeners.remove(listener);
        }

    }

    /**
     * @param senderId  sender id to register for
     * @param processor callback for the result; a logging one is used if null
     */
    public static void registerForGcmService(String senderId, GcmRegistrationCallback processor) {
        if (BaseIbKeyModel.isDebugLogging()) {
            LogUtils.logRecord("GcmRegistrationService.registerForGcmService()"
                    + " senderId=" + senderId
                    + "; processor=" + processor
            );
        }
        // The substitute callback returns null for both stored ids. It ignores success and logs
        // the error text it receives as its second argument.
        if (processor == null) {
            processor = new GcmRegistrationCallback() {
                @Override
                public String getSenderId() {
                    return null;
                }

                @Override
                public String getRegistrationId() {
                    return null;
                }

                @Override
                public void onRegistrationComplete(String senderId, String registrationId, boolean isNew) {
                    // N/A
                }

                @Override
                public void onRegistrationError(String senderId, String registrationId) {
                    LogUtils.logFailure(registrationId);
                }

                public String toString() {
                    return "GcmRegistrationService.registerForGcmService";
                }
            };
        }
        try {
            // An empty sender id fails before any availability check and sets INTERNAL_ISSUE.
            if (LogUtils.isEmpty(senderId)) {
                throw new GcmException("senderId is null, cannot register to GCM");
            }
            // checkAvailability also refreshes the static status used in the error branch below.
            if (checkAvailability()) {
                String currentToken = processor.getRegistrationId();
                String oldSenderId = processor.getSenderId();
                LogUtils.logRecord(" Stored registrationId=" + currentToken + "; Stored senderId=" + oldSenderId);
                // A fresh token is requested when none is stored, when the stored token passes
                // PushDispatcher.isRaltaraUrl, or when the sender id differs from the stored one
                // under equalsIgnoreEmpty. Otherwise the stored token is reported as not new.
                if (LogUtils.isEmpty(currentToken) || PushDispatcher.isRaltaraUrl(currentToken)  || !LogUtils.equalsIgnoreEmpty(senderId, oldSenderId)) {
                    startRegistration(senderId, processor);
                } else {
                    processor.onRegistrationComplete(senderId, currentToken, false);
                }
            } else {
                // The message carries the status name; for example, a SERVICE_MISSING result gives
                // "GCM is not available: MISSING_GPS".
                String error = String.format("GcmBroadcastReceiver: GCM is not available: %s", status.name());
                LogUtils.logFailure(error);
                processor.onRegistrationError(senderId, error);
            }
        } catch (GcmException e) {
            status = GcmAvailability.INTERNAL_ISSUE;
            LogUtils.logException(e);
            processor.onRegistrationError(senderId, e.getMessage());
        }
    }

    private static void startRegistration(String senderId, GcmRegistrationCallback processor) {
        Application app = ComponentLocator.getAppSettings().getApplication();
        Intent serviceIntent = new Intent(app, GcmRegistrationService.class);
        serviceIntent.putExtra(SENDER_ID, senderId);
        // The pending entries are recorded before startService. The worker thread could otherwise
        // run first, find no processor, and drop the result.
        synchronized (pendingSenderIds) {
            pendingSenderIds.add(senderId);
        }
        synchronized (pendingProcessors) {
            pendingProcessors.put(senderId, processor);
        }
        app.startService(serviceIntent);
    }

    public static boolean checkAvailability() {
        // Maps the Play services result code through fromPlayServicesCode, with unknown codes
        // giving INTERNAL_ISSUE. For example, SUCCESS gives AVAILABLE and true.
        status = GcmAvailability.fromPlayServicesCode(com.google.android.gms.common.GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(ComponentLocator.getAppSettings().getApplication()));
        return status.isAvailable();
    }
}
