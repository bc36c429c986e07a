/*
 * Receives GCM push messages and passes their payloads on for display. A non-empty bundle is
 * posted through BaseTwsPlatform.post, and the task reads the title, the message and the JSON
 * string under "ibllc". If that string parses, it hands all three to PushMessageRouter. onCreate
 * starts the log uploader when no AsyncLogger instance exists yet.
 */
package atws.shared.gcm;

import android.os.Bundle;

import app.AsyncLogger;

import atws.push.PushMessageRouter;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.errorreport.LogUploader;
import atws.shared.util.AppLog;

import com.google.android.gms.gcm.GcmListenerService;

import org.json.JSONObject;

public class GcmMessagesListenerService extends GcmListenerService {

    private static final String PAYLOAD_TAG_IBLLC = "ibllc";
    private static final String PAYLOAD_TAG_TITLE = "title";
    private static final String PAYLOAD_TAG_MESSAGE= "message";

    @Override
    public void onCreate() {
        super.onCreate();
        // A failure while starting logging is only logged, so the service still handles messages.
        try {
            // the logger may already be initialized
            if (AsyncLogger.getInstance() == null) {
                LogUploader.init();
            }
        } catch(Exception e) {
            AppLog.logError("GcmMessagesListenerService.onCreate() error", e);
        }
    }


    @Override
    public void onMessageReceived(String from, final Bundle data) {
        try {
            // A null or empty bundle is logged and otherwise ignored.
            boolean dataEmpty = data == null || data.isEmpty();
            AppLog.logInfo(String.format("GcmMessagesListenerService: received Msg Type=MESSAGE, Data=%s, From=%s", dataEmpty ? "[no data]" : data.toString(), from));
            if (!dataEmpty) {
               // Handling is deferred to the platform's queue; data is final so the task can
               // capture it.
               BaseTwsPlatform.post(new Runnable() {
                    @Override
                    public void run() {
                        notifyRegularGcm(data);
                    }
                });
            }
        } catch(Exception e) {
            // Any exception raised while logging or posting is logged instead of propagating out
            // of the service callback.
            AppLog.logError("fatal error: " + e, e );
        }
    }

    public static void notifyRegularGcm(Bundle bundle) {
        String iblllJson = bundle.getString(PAYLOAD_TAG_IBLLC);
        AppLog.logInfo("notifyRegularGcm. json=" + iblllJson);
        showNotification(bundle, iblllJson);
    }

    private static void showNotification(Bundle bundle, String iblllJson) {
        String title = bundle.getString(PAYLOAD_TAG_TITLE);
        String message = bundle.getString(PAYLOAD_TAG_MESSAGE);
        JSONObject dataJson = PushMessageRouter.parseJson(iblllJson);

        // A payload whose JSON fails to parse is dropped without further notice.
        if (dataJson != null) {
            PushMessageRouter.handlePushMessage(title, message, dataJson);
        }
    }
}
