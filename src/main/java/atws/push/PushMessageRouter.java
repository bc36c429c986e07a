package atws.push;

import android.app.Application;
import android.content.Intent;

import app.LogUtils;

import atws.ibkey.IbKeyMessageHandler;
import atws.shared.app2.ComponentLocator;
import atws.shared.util.NotificationUtil;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Routes the data of a push message to its handler by the prefix of its keys: IB Key seamless
 * authentication, debit card pre-authorization, customer verification and generic messages; any
 * other push is shown as a plain notification with its title and message.
 */
public class PushMessageRouter {

    private static final String SEAMLESS_PREFIX = "seamless.";
    private static final String SEAMLESS_AUTH_URL = "seamless.auth_url";
    private static final String DEBIT_CARD_PREFIX = "debitcard.";
    private static final String CUSTOMER_VERIFICATION_PREFIX = "custVerify.";
    private static final String GENERIC_PREFIX = "genericmessage.";
    private static final String ID = "id";

    /** The JSON object of the text, or null when it is missing or not a JSON object. */
    public static JSONObject parseJson(String json) {
        if (LogUtils.isEmpty(json)) {
            return null;
        }
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            LogUtils.logError("PushMessageRouter: not a JSON object: " + json, e);
            return null;
        }
    }

    public static void handlePushMessage(String title, String message, JSONObject data) {
        if (hasKeyWithPrefix(data, SEAMLESS_PREFIX)) {
            IbKeyMessageHandler.processSeamlessMessage(data.optString(SEAMLESS_AUTH_URL, null));
        } else if (hasKeyWithPrefix(data, DEBIT_CARD_PREFIX)) {
            IbKeyMessageHandler.processPreauthMessage(data);
        } else if (hasKeyWithPrefix(data, CUSTOMER_VERIFICATION_PREFIX)) {
            IbKeyMessageHandler.processCustomerVerificationMessage(data);
        } else if (hasKeyWithPrefix(data, GENERIC_PREFIX)) {
            IbKeyMessageHandler.processGeneralMessage2(data, data.optString(ID, String.valueOf(data.toString().hashCode())));
        } else {
            Application app = ComponentLocator.getAppSettings().getApplication();
            Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            String hash = data.optString(ID, String.valueOf(data.toString().hashCode()));
            NotificationUtil.notifyWithDefaultIcon(app, intent, "PushMessage", hash, title, message, "PushMessageRouter");
        }
    }

    private static boolean hasKeyWithPrefix(JSONObject data, String prefix) {
        Iterator<String> keys = data.keys();
        while (keys.hasNext()) {
            if (keys.next().startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }
}
