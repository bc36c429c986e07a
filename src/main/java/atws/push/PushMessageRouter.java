package atws.push;

import app.LogUtils;

import atws.ibkey.IbKeyMessageHandler;
import atws.shared.fyi.FyiNotificationLogic;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Routes the data of a push message to its handler by the prefix of its keys: IB Key seamless
 * authentication, debit card pre-authorization, customer verification and generic messages; any
 * other push is an FYI notification, handed to FyiNotificationLogic.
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
            IbKeyMessageHandler.processGeneralMessage(data, data.optString(ID, String.valueOf(data.toString().hashCode())));
        } else {
            FyiNotificationLogic.handleFyiMessage(title, message, data);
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
