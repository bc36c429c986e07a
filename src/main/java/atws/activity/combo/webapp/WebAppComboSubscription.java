/*
 * Backs the combo web page: "combo.html" is the key, COMBO is the message type, and the page is
 * reloaded always. setContract must run before the handshake, because createHandshaker reads the
 * stored contract fields. processAction filters incoming messages, passing on only the "P" payload
 * of BT and PR messages. HS messages, empty IN messages and unknown types are dropped, and unknown
 * types are logged as failures. buildContractDetails picks BAG for contracts with legs and the
 * stored secType otherwise. File downloads and prompt replies are only logged.
 */
package atws.activity.combo.webapp;

import android.app.Activity;

import app.LogUtils;

import atws.activity.webdrv.WebDrivenConsumer;
import atws.activity.webdrv.WebDrivenSubscription;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.options.ContractSelection;

import app.net2.ClientRequest;
import app.net2.DownloadField;
import app.net2.DownloadPayload;
import app.net2.HandshakePayload;

import contract.ComboContract;
import contract.SecType;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebAppComboSubscription extends WebDrivenSubscription<WebAppComboActivity> {

    /**
     * These fields stay null until setContract runs, and whatever they hold at handshake time is
     * what gets sent.
     */
    private String conid, symbol, underlyingSecType, exchange, secType;

    public WebAppComboSubscription(Activity activity) {
        super(BaseSubscription.createState(activity), ReloadPolicy.ALWAYS);
    }

    public void setContract(String conid1, String symbol1, String underlyingSecType1, String exchange1, String secType1) {
        conid = conid1;
        symbol = symbol1;
        underlyingSecType = underlyingSecType1;
        exchange = exchange1;
        secType = secType1;
    }

    @Override protected String getSubscriptionKey() {
        return "combo.html";
    }

    @Override protected ClientRequest.MessageType getRequestCallback() {
        return ClientRequest.MessageType.COMBO;
    }

    @Override
    protected HandshakePayload createHandshaker() {
        return new WebAppComboRequest(conid, symbol, underlyingSecType, exchange, secType);
    }

    @Override protected DownloadPayload getSubscriptionInfo() {
        ArrayList<DownloadField> rows = new ArrayList<DownloadField>();
        // The subscription request is a single row built by the base createRequest.
        rows.add(createRequest());
        return new DownloadPayload("1", rows, null);
    }

    @Override
    protected String processAction(JSONObject message) {
        // The method returns null whenever a message is dropped or cannot be parsed, and then
        // nothing is forwarded.
        String s = null;
        try {
            // "P" is read before the type check, so a message of any type that lacks "P" throws
            // here, ends in the catch, and yields null.
            JSONObject param = message.getJSONObject("P");
            String msgType = message.getString("T");
            if (LogUtils.isRecording()) {
                LogUtils.logMessage(String.format("WebAppComboSubscription.preProcessReceivedData: type=%s (data=%s)", msgType, message));
            }

            if (LogUtils.equalsType(msgType, "HS")) {
                param = null;
            } else if (LogUtils.equalsIgnoreEmpty(msgType, "BT") || LogUtils.equalsIgnoreEmpty(msgType, "PR")) {
                // keep
            } else if (LogUtils.equalsIgnoreEmpty(msgType, "IN") && param.length() == 0) {
                param = null; //just drop it
            } else {
                LogUtils.logFailure(String.format("WebAppComboSubscription.preProcessReceivedData: unexpected message type=\"%s\", %s", msgType, message));
                param = null;
            }
            if (param != null) {
                s = param.toString();
            }
        } catch (JSONException e) {
            // Parse errors are logged and swallowed, so the caller only sees a null result.
            LogUtils.logValue(e.getMessage(), true);
        }
        return s;
    }

    @Override protected ContractSelection buildContractDetails(String contractId, String inClientIdHint) {

        // combo contracts use the BAG type, others the configured leg type
        String secType = new ComboContract(contractId).hasLegs() ? SecType.BAG.getCode() : this.secType;

        // The chosen sec type is what is passed to the base in the second argument, so
        // inClientIdHint itself is not forwarded.
        ContractSelection result = super.buildContractDetails(contractId, secType);

        // The quote item carries the underlying symbol received in setContract, not a name derived
        // from contractId.
        result.getQuoteItem().setSymbol(symbol);
        return result;
    }

    @Override protected void buildUserInput(JSONObject input, JSONObject content) throws JSONException {
        super.buildUserInput(input, content);
        // The base fills input first, and then "V" is set to "1". This overwrites any "V" the base
        // may have written.
        input.put("V", "1");
    }

    @Override
    public void downloadFiles(JSONArray fileList, WebDrivenConsumer consumer) {
        // No files are fetched, and the call is only recorded as a failure.
        LogUtils.logFailure(String.format("WebAppComboSubscription.filesReceived: fileList=%s, consumer=%s)", fileList, consumer));
    }

    @Override
    protected void sendMessage(JSONObject data) {
        // Nothing is sent, and the call is only logged as a failure.
        LogUtils.logFailure(String.format("WebAppComboSubscription.replyToPrompt: data=%s)", data));
    }
}
