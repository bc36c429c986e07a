/*
 * Drives the embedded swift.html web page for one contract and relays messages between the page,
 * the server and the bound fragment. The handshake and download payloads are built around the
 * conidExchange value, which must be set before subscribing. processAction sorts incoming JSON by
 * its type code: it answers handshakes with theme and language attributes, echoes BT data, caches
 * the working quantity from contract_data, and closes the host on a closetool request.
 * handleAction deals with user input and with consolidated or snapshot requests. Alongside the web
 * subscription, it listens on the contract's market record until a label arrives, and the bound
 * fragment receives callbacks only while it is bound.
 */
package atws.activity.swiftorder;

import android.app.Activity;

import app.JsonHelper;
import app.LogUtils;

import atws.activity.base.DialogFragmentHost;
import atws.activity.webdrv.WebDrivenConsumer;
import atws.activity.webdrv.CexRequest;
import atws.activity.webdrv.WebDrivenSubscription;
import atws.shared.activity.base.BaseSubscription.SubscriptionKey;
import atws.shared.state.StateHolder;
import atws.shared.state.StateListener;

import marketdata.ColumnIds;
import marketdata.Flags;

import app.net2.DownloadField;
import app.net2.DownloadPayload;
import app.net2.HandshakePayload;
import app.net2.ClientRequest.MessageType;

import java.util.ArrayList;

import pricing.MarketRecord;
import pricing.TradingControl;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SwiftOrderSubscription extends WebDrivenSubscription {
    private String conidExchange;
    private SwiftOrderCallbacks listener;
    /**
     * Restricts the market record listener to the label column.
     */
    private final Flags requestFilter = new Flags(ColumnIds.LABEL);

    private MarketRecord subscription;
    private StateHolder subscriptionListener;

    /**
     * Cached across fragment binds so that a newly bound view can be given the last known value.
     */
    private String workingQty = null;

    SwiftOrderSubscription(SubscriptionKey key) {
        super(key);
    }

    public void setConidExchange(String p_conidExchange) {
        conidExchange = p_conidExchange;
    }

    private void setRow(SwiftOrderCallbacks p_row) {
        listener = p_row;
    }

    @Override
    protected String getSubscriptionKey() {
        return "swift.html";
    }

    @Override
    protected MessageType getRequestCallback() {
        return MessageType.SWIFT;
    }

    @Override
    protected boolean isEmbedded() {
        return true;
    }

    @Override
    protected HandshakePayload createHandshaker() {
        // The request names whatever conidExchange holds at call time, so setConidExchange must
        // have run first.
        return new CexRequest("1", null, conidExchange);
    }

    @Override
    protected DownloadPayload getSubscriptionInfo() {
        ArrayList<DownloadField> fields = new ArrayList<DownloadField>();
        fields.add(createRequest());
        return new DownloadPayload("1", fields, null);
    }

    /**
     * Returns JSON text to send back to the page, or null when there is nothing to send. Each
     * message carries its type in T and its payload in P. A missing key in either throws
     * JSONException, which is logged and yields null.
     */
    @Override
    protected String processAction(JSONObject dataJo) {
        try {
            JSONObject data = dataJo.getJSONObject("P");
            JSONObject resultJO = null;
            String type = dataJo.getString("T");
            resultJO = new JSONObject();

            // For HS the reply has the form {"action":"setAttribs","data":{...}}, where data holds
            // the theme and language parameters.
            if (type.equals("HS")) {
                JSONObject themeLanguageJO = new JSONObject();
                themeLanguageJO = addThemeParam(themeLanguageJO);
                themeLanguageJO = addLanguageParam(themeLanguageJO);

                resultJO.put("action", "setAttribs");
                resultJO.put("data", themeLanguageJO);
            } else if (type.equals("BT")) {
                // BT payloads are sent back unchanged.
                resultJO = data;
            } else if (type.equals("BC")) {
                // A BC message always gets the empty object "{}" as its reply, because resultJO is
                // never filled on this path.
                String action = data.getString("action");
                JSONObject dataX = data.getJSONObject("data");
                if (LogUtils.areEqual(action, "contract_data")) {
                    // A missing working_qty resets the cached value to null, which the activity
                    // shows as the plain title.
                    workingQty = dataX.has("working_qty") ? dataX.getString("working_qty") : null;
                    if (listener != null) {
                        listener.setWorkingQty(workingQty);
                    }
                }
            } else if (type.equals("PR")) {
                String action = data.getString("action");
                JSONObject dataX = data.getJSONObject("data");
                if (LogUtils.areEqual(action, "prompt")) {
                    handleNotification(dataX);
                    return null;
                } else if (LogUtils.areEqual(action, "server")) {
                    String param = JsonHelper.getStringOrNull(dataX, "param");
                    if (param != null && param.equals("tws://closetool/")) {
                        Activity activity = getHost();
                        if (activity != null) {
                            activity.finish();
                            return null;
                        } else {
                            return null;
                        }
                    } else {
                        // Ignore
                        return null;
                    }
                } else {
                    // Ignore all other actions
                    return null;
                }
            } else {
                // Ignore all other types
                return null;
            }
            return resultJO.toString();
        } catch (JSONException e) {
            LogUtils.logValue(e.getMessage(), true);
            return null;
        }
    }

    @Override
    protected String handleAction(JSONObject json, String action) throws JSONException {
        if (action.equals("user_msg_input")) {
            JSONObject userInputResult = new JSONObject();
            buildUserInput(userInputResult, json);
            return userInputResult.toString();
        } else if (action.equals("twsaction")) {
            JSONObject data = JsonHelper.getObjectOrNull(json, "data");
            if (data != null) {
                String userAction = data.getString("user_action");
                if (listener != null) {
                    // When no fragment is bound, these requests are dropped rather than queued.
                    if (userAction.equals("consolidated")) {
                        listener.onConsolidated();
                    } else if (userAction.equals("snapshot")) {
                        listener.updateBboHeader();
                    }
                }
            }
        } else if (LogUtils.isEmpty((CharSequence) action)) {
            // Empty action is ignored
        } else {
            LogUtils.logFailure(String.format("SwiftOrderSubscription.preProcessCustomSentData: ignoring type=%s( data=%s )", action, json));
        }
        return null;
    }

    @Override
    public void downloadFiles(JSONArray jsonArray, WebDrivenConsumer dataConsumer) {
    }

    @Override
    protected void sendMessage(JSONObject tabMessage) {
        try {
            JSONObject result = new JSONObject();
            result.put("action", "user_msg_input");
            result.put("data", tabMessage);
            handleMessage(result.toString());
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    protected void subscribe() {
        super.subscribe();
        // The market record listener stays registered only until the record reports a non-null
        // label, then removes itself.
        subscription = TradingControl.getInstance().getRecord(conidExchange);
        subscriptionListener = new StateHolder(new StateListener() {
            @Override
            public void onStateChanged(MarketRecord tradingRecord) {
                if (tradingRecord.getLabel() != null) {
                    subscription.unsubscribe(subscriptionListener);
                }
            }
        }, requestFilter);
        subscription.subscribe(subscriptionListener);
    }

    @Override
    protected void unsubscribe() {
        super.unsubscribe();
        // This assumes subscribe has already run; otherwise subscription is null.
        subscription.unsubscribe(subscriptionListener);
    }

    @Override
    protected void onBindFragment(DialogFragmentHost host) {
        setRow((SwiftOrderCallbacks) host);
        // The host must implement SwiftOrderCallbacks, or the cast throws. The stored quantity is
        // pushed before super.onBindFragment.
        listener.setWorkingQty(workingQty);
        super.onBindFragment(host);
    }

    @Override
    protected void onUnbindFragment(DialogFragmentHost host) {
        // Clearing the listener stops callbacks from reaching an unbound fragment. The cached
        // working quantity is kept and is pushed again on the next bind.
        setRow((SwiftOrderCallbacks) null);
        super.onUnbindFragment(host);
    }

    // Rethrows the given exception unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
