/*
 * Runs the option exercise web page over the web-driven subscription. The handshake carries the
 * contract given to setContract, and the subscription requests a single download field.
 * processAction answers messages from the page with JSON strings, or returns null when no reply is
 * built. User input is wrapped in a user_input action and passed to handleMessage.
 */
package atws.activity.exercise;

import android.app.Activity;

import app.JsonHelper;
import app.LogUtils;
import app.net2.ClientRequest;
import app.net2.DownloadField;
import app.net2.DownloadPayload;
import app.net2.HandshakePayload;

import atws.activity.webdrv.WebDrivenConsumer;
import atws.activity.webdrv.CexRequest;
import atws.activity.webdrv.WebDrivenSubscription;
import atws.shared.activity.base.BaseSubscription;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles Java-JavaScript communication for Option Exercise window.
 */
public class OptionExerciseWebActivity  extends WebDrivenSubscription {

    /**
     * Should be set before the handshake is created, because createHandshaker reads it at that
     * point.
     */
    private String contract;

    public void setContract(final String c) { contract = c; }

    OptionExerciseWebActivity(BaseSubscription.SubscriptionKey activityState) {
        super(activityState);
    }

    @Override
    protected ClientRequest.MessageType getRequestCallback() {
        return ClientRequest.MessageType.OPTION_EXERCISE;
    }

    @Override
    protected HandshakePayload createHandshaker() {
        return new CexRequest("1", null, contract);
    }

    @Override
    protected DownloadPayload getSubscriptionInfo() {
        List<DownloadField> fields = new ArrayList<DownloadField>();
        fields.add(createRequest());
        return new DownloadPayload("1", fields, null);
    }

    @Override
    public void downloadFiles(JSONArray arr, WebDrivenConsumer client) {
        // do nothing
    }

    @Override
    protected String processAction(JSONObject message) {
        String result = null;
        try {
            // Each message needs a "P" object and a "T" string. If either is missing, a
            // JSONException is thrown, logged, and the result is null.
            JSONObject body = message.getJSONObject("P");
            String action = message.getString("T");
            JSONObject data = new JSONObject();

            // On "HS" the page receives a setAttribs action carrying the theme and language
            // parameters.
            if (action.equals("HS")) {
                JSONObject attributes = addThemeParam(new JSONObject());
                attributes = addLanguageParam(attributes);

                data.put("action", "setAttribs");
                data.put("data", attributes);
            } else if (action.equals("BT")) {
                // On "BT" the message body is sent back unchanged.
                data = body;
            } else if (action.equals("PR")) {
                String action2 = body.getString("action");
                JSONObject params = body.getJSONObject("data");
                // A server event with the close-tool address finishes the activity. That event,
                // any other server event, a prompt (passed to handleNotification) and any other
                // "PR" action all return null.
                if (LogUtils.isEqual(action2, "server")) {
                    String event = JsonHelper.getStringOrNull(params, "param");
                    if (event != null && event.equals("tws://closetool/")) {
                        Activity activity = getActivity();
                        if (activity != null) {
                            activity.finish();
                        }
                    }
                    return null;
                } else if (LogUtils.isEqual(action2, "prompt")) {
                    handleNotification(params);
                    return null;
                }
                return null;
            } else {
                return null;
            }
            result = data.toString();
        } catch (JSONException e) {
            LogUtils.logValue(e.getMessage(), true);
        }
        return result;
    }

    @Override
    protected void sendMessage(JSONObject msg) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("action", "user_input");
            obj.put("data", msg);

            handleMessage(obj.toString());
        } catch (Throwable t) {
            // Any failure, checked or unchecked, is rethrown as it is, without being wrapped.
            throw OptionExerciseWebActivity.<RuntimeException>sneakyThrow(t);
        }
    }

    // rethrows the original exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

    @Override
    protected String getSubscriptionKey() {
        return "desktop.html";
    }
}
