/*
 * Web-driven subscription for the trading settings page. The handshake is built from the cex and
 * includeOpim values set beforehand, and the download payload asks for one field from
 * createRequest. processAction reads the type and payload of each incoming message. BT messages
 * may switch the active decision maker and, like unknown types, return their payload as a string,
 * while HS messages return null. File downloads and prompt replies are only logged as failures.
 */
package atws.activity.trades;

import app.LogUtils;

import atws.activity.webdrv.WebDrivenConsumer;
import atws.activity.webdrv.WebDrivenSubscription;
import atws.shared.activity.base.BaseSubscription;

import app.order.DecisionMakerRegistry;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.net2.ClientRequest;
import app.net2.DownloadField;
import app.net2.DownloadPayload;
import app.net2.HandshakePayload;

public class TradingSettingsSubscription extends WebDrivenSubscription<TradingSettingsActivity> {

    public TradingSettingsSubscription(BaseSubscription.SubscriptionKey subscriptionKey) {
        super(subscriptionKey);
    }

    /**
     * Read when the handshake is built, so the setters must be called before createHandshaker
     * runs.
     */
    private String cex;
    private boolean includeOpim;

    public void setCex(String cex) {
        this.cex = cex;
    }

    public void setChildrenSubscribed(boolean includeOpim) {
        this.includeOpim = includeOpim;
    }

    @Override
    protected String getSubscriptionKey() {
        return "settings.html";
    }

    @Override
    protected ClientRequest.MessageType getRequestCallback() {
        return ClientRequest.MessageType.PRESETS;
    }

    @Override
    protected HandshakePayload createHandshaker() {
        // The same message reference "1" is used for the download payload.
        return new TradingSettingsRequest("1", cex, includeOpim);
    }

    @Override
    protected DownloadPayload getSubscriptionInfo() {
        ArrayList<DownloadField> downloadArray = new ArrayList<>();
        downloadArray.add(createRequest());
        return new DownloadPayload("1", downloadArray, "NATIVE_BACK");
    }

    @Override
    protected String processAction(JSONObject dataObj) {
        String result = null;
        try {
            // A missing P object or T string throws here; the exception is logged below and the
            // method returns null.
            JSONObject json = dataObj.getJSONObject("P");
            String msgType = dataObj.getString("T");

            if (LogUtils.isRecording()) {
                LogUtils.logMessage(String.format("TradingSettingsSubscription.preProcessReceivedData: %s)", dataObj));
            }
            if (LogUtils.equalsIgnoreEmpty(msgType, "BT")) {
                handleDecisionMakerChange(json);
            } else if (LogUtils.sameText(msgType, "HS")) {
                // Handshake replies produce no result string.
                json = null;
            } else {
                // Unknown types are logged, but the payload is still returned.
                LogUtils.logFailure(String.format("TradingSettingsSubscription.preProcessReceivedData: unexpected message type=\"%s\", %s", msgType, dataObj));
            }
            if (json != null) {
                result = json.toString();
            }
        } catch (JSONException e) {
            LogUtils.logValue(e.getMessage(), true);
        }
        return result;
    }

    private void handleDecisionMakerChange(JSONObject dataObj) {
        JSONObject data = dataObj.optJSONObject("data");
        String action = dataObj.optString("action");
        // Only a response action with a data object is handled; a missing or empty
        // new_decision_maker leaves the selection unchanged.
        if (data != null && LogUtils.sameText(action, "response")) {
            String maker = data.optString("new_decision_maker");
            if (LogUtils.isNotEmpty(maker)) {
                DecisionMakerRegistry.instance.selectMaker(maker);
            }
        }
    }

    @Override
    protected void buildUserInput(JSONObject wrapper, JSONObject payload) throws JSONException {
        super.buildUserInput(wrapper, payload);
        // Added after the base fields, so it replaces any V the base wrote.
        wrapper.put("V", "1");
    }

    @Override
    public void downloadFiles(JSONArray fileList, WebDrivenConsumer consumer) {
        // Only logs; no files are fetched.
        LogUtils.logFailure(String.format("TradingSettingsSubscription.filesReceived: fileList=%s, consumer=%s)", fileList, consumer));
    }

    @Override
    protected void sendMessage(JSONObject dataObj) {
        // Only logs; nothing is sent.
        LogUtils.logFailure(String.format("TradingSettingsSubscription.replyToPrompt: data=%s)", dataObj));
    }
}
