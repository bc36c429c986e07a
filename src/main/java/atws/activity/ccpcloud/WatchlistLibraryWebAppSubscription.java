/*
 * Connects the watchlist library web page to native watchlist storage, the host activity's header
 * and the quotes page. processAction reads messages typed by "T": it handles "BT" add and rename
 * requests and "PR" prompts natively, and returns any unconsumed payload as a string. handleAction
 * takes page actions: it wraps storage requests in "IN" envelopes, opens native dialogs, edits the
 * header through the host, or defers to the base class. Add requests are answered by an
 * "actionResponse" carrying the page's requestID and status SUCCESS or FAIL. addChild must set the
 * tab before the handshake is built, and a back code from "native_header" redirects back presses
 * to the page.
 */
package atws.activity.ccpcloud;

import android.app.Dialog;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.Toast;

import app.LogUtils;
import app.net2.ClientRequest;
import app.net2.DownloadField;
import app.net2.DownloadPayload;
import app.net2.HandshakePayload;

import atws.activity.base.ActivityDialogController;
import atws.activity.quotes.QuotesSubscription;
import atws.activity.quotes.edit.QuoteTabEditActivity;
import atws.activity.webdrv.WebDrivenConsumer;
import atws.activity.webdrv.WebDrivenSubscription;
import atws.app.AppRegistry;
import atws.app.R;
import atws.helper.ActivityUtils;
import atws.shared.activity.quotes.QuotesPageTracker;
import atws.shared.lang.ResourceLookup;
import atws.shared.util.Validator;
import atws.shared.util.ViewUtils;
import atws.shared.watchlist.WatchlistStorage;

import com.connection.util.BaseUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subscription that communicates with the watchlist library web app.
 */
public class WatchlistLibraryWebAppSubscription extends WebDrivenSubscription<WatchlistLibraryWebAppActivity> {

    /**
     * Stores the watchlist source that createHandshaker sends; null is sent as "USER".
     */
    public void addChild(WatchlistStorage.WatchlistSource tab) {
        this.tab = tab;
    }

    @Override
    protected ClientRequest.MessageType getRequestCallback() {
        return ClientRequest.MessageType.WATCHLIST;
    }
    @Override
    protected String getSubscriptionKey() {
        return "watchlist.html";
    }

    /**
     * Passes WatchlistLibraryKey, the same key the fragment looks up to reuse an existing
     * instance.
     */
    public WatchlistLibraryWebAppSubscription() {
        super(AppRegistry.WatchlistLibraryKey);
    }

    /**
     * Built from the current tab, so addChild has to run before the handshake is created.
     */
    @Override
    protected HandshakePayload createHandshaker() {
        return new TabSelectionRequest(tab);
    }

    /**
     * A single-field download request, version "1", holding the field from createRequest.
     */
    @Override
    protected DownloadPayload getSubscriptionInfo() {
        ArrayList<DownloadField> l = new ArrayList<>();
        l.add(createRequest());
        return new DownloadPayload("1", l, null);
    }

    /**
     * Returns the payload string to pass on, or null when the message is consumed, dropped or
     * malformed. "HS", "IN" and unknown types return null. A "BT" add_watchlist returns null,
     * while a "BT" context or a "PR" whose action is not "prompt" returns its "P" object as a
     * string.
     */
    @Override
    protected String processAction(JSONObject data) {
        String res = null;
        try {
            // Both "P" and "T" must exist; either one missing throws JSONException, which is
            // logged below, and the result is null.
            JSONObject payload = data.getJSONObject("P");
            String type = data.getString("T");
            if (LogUtils.isRecording()) {
                LogUtils.logMessage(String.format("WatchlistLibraryWebAppSubscription.preProcessReceivedData: type=%s (data=%s)",
                        type, data));
            }
            if (LogUtils.equalsStrict(type, "HS")) {
                payload = null;
            } else if (LogUtils.equalsIgnoreEmpty(type, "IN")) {
                payload = null;
            } else if (LogUtils.equalsIgnoreEmpty(type, "BT")) {
                // {"T":"BT","P":{"action":"add_watchlist",
                //      "data":{"watchlist":{"id":"303C60B5-886A-4B58-86BD-FE20957CFFEB","name":"Watchlist 2","read_only":false}}}}
                // {"T":"BT","P":{"action":"context", "data":{
                //         "updated_watchlist":{id:"id", name:"name"}}
                String action = payload.getString("action");
                JSONObject actionData = payload.getJSONObject("data");

                // Without confirm_text the watchlist is saved at once if another can be added;
                // otherwise the page-limit message is shown.
                if (LogUtils.equalsStrict(action, "add_watchlist")) {
                    JSONObject watchlist = actionData.getJSONObject("watchlist");
                    String id = watchlist.optString("id");
                    String name = watchlist.optString("name");
                    // read_only is required: getBoolean throws when it is missing or not boolean,
                    // which drops the whole message.
                    boolean readOnly = watchlist.getBoolean("read_only");
                    String add_message = actionData.optString("confirm_text");
                    String requestID = actionData.optString("requestID");
                    if (LogUtils.isEmpty(add_message)) {
                        if (WatchlistStorage.canAddWatchlist()) {
                            addWatchlist(id, name, readOnly, requestID);
                        } else {
                            signOff();
                        }
                    } else {
                        // With confirm_text, the fields go to dialog 142, whose buttons answer the
                        // request. With no host activity nothing is shown.
                        final WatchlistLibraryWebAppActivity activity = getHost();
                        if (activity != null) {
                            final Bundle args = new Bundle();
                            args.putString("confirm_text", add_message);
                            args.putString("id", id);
                            args.putString("name", name);
                            args.putBoolean("read_only", readOnly);
                            args.putString("requestID", requestID);
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    activity.showDialog(142, args);
                                }
                            });
                        }
                    }
                    // Consumed here, so an add_watchlist message is never passed on.
                    payload = null;
                } else if (LogUtils.equalsStrict(action, "context")) { // The watchlist name has been edited in the library.
                    JSONObject updated_watchlist = actionData.optJSONObject("updated_watchlist");
                    if (updated_watchlist != null) {
                        String id = updated_watchlist.optString("id");
                        String name = updated_watchlist.optString("name");
                        if (BaseUtils.isNotEmpty(id) && BaseUtils.isNotEmpty(name)
                                && WatchlistStorage.renameWatchlist(id, name) != null) {
                            getPriceLadder();
                        }
                    }
                }
            } else if (type.equals("PR")) {
                // {"T":"PR","P":{"action":"prompt","data":{"message":"Please refer to the data points feature..."}}}
                String action = payload.getString("action");
                JSONObject actionData = payload.getJSONObject("data");

                // A prompt shows its message natively and is consumed; other "PR" actions keep
                // their payload.
                if (LogUtils.equalsStrict(action, "prompt")) {
                    handlePrompt(actionData);
                    payload = null;
                }
            } else {
                // Unknown message types are logged and dropped.
                LogUtils.logFailure(String.format("WatchlistLibraryWebAppSubscription.preProcessReceivedData: unexpected message type=\"%s\", %s",
                        type, data));
                payload = null;
            }
            if (payload != null) {
                res = payload.toString();
            }
        } catch (JSONException e) {
            LogUtils.logValue(e.getMessage(), true);
        }
        return res;
    }

    /**
     * Back-button code taken from a single "left" item of the last "native_header" action; null
     * lets sendBackPress use the base behavior.
     */
    private String headerActionCode;

    /**
     * Returns the string to forward, or null when the action is handled natively; some branches
     * also delegate to super after local work.
     */
    @Override
    protected String handleAction(JSONObject data, String action) throws JSONException {
        String res = null;

        // These actions are forwarded wrapped into an "IN" message.
        if (LogUtils.equalsIgnoreEmpty(action, "delete") || LogUtils.equalsIgnoreEmpty(action, "get_watchlist") ||
                LogUtils.equalsIgnoreEmpty(action, "get_scanner") || LogUtils.equalsIgnoreEmpty(action, "save_watchlist") ||
                LogUtils.equalsIgnoreEmpty(action, "save_scanner") || LogUtils.equalsIgnoreEmpty(action, "rename_watchlist")) {
            // For example, a "delete" action becomes {"T":"IN","P":<the original data>}.
            JSONObject payload = new JSONObject();
            payload.put("T", "IN");
            payload.put("P", data);
            res = payload.toString();
        } else if (LogUtils.equalsIgnoreEmpty(action, "add_watchlist")) {
            JSONObject actionData = data.optJSONObject("data");
            if (actionData == null) {
                LogUtils.logFailure("WatchlistLibraryWebAppSubscription.preProcessCustomSentData: unexpected data format:" + data);
            } else {
                if (WatchlistStorage.canAddWatchlist()) {
                    JSONObject payload = new JSONObject();
                    payload.put("action", "add_watchlist");
                    payload.put("data", actionData);
                    JSONObject wp = new JSONObject();
                    wp.put("P", payload);
                    wp.put("T", "IN");
                    wp.put("V", Integer.parseInt("1"));
                    res = wp.toString();
                } else {
                    signOff();
                    String requestID = actionData.optString("requestID");
                    if (BaseUtils.isNotEmpty(requestID)) {
                        sendFailResponse(requestID);
                    } else {
                        LogUtils.logFailure("WatchlistLibraryWebAppSubscription.preProcessCustomSentData: failed to send fail-callback since no requestID " + data);
                    }
                }
            }
        } else if (LogUtils.equalsIgnoreEmpty(action, "add_scanner")) {
            String message = String.format("Action %s isn't supported yet", action);
            LogUtils.logFailure("atchlistLibraryWebAppSubscription.preProcessCustomSentData:" + message);
            showMessage(message, false);
        } else if (LogUtils.equalsIgnoreEmpty(action, "new_watchlist")) {
            // The limit check and dialog 103 run on the main thread; the method itself returns
            // null at once.
            ViewUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (WatchlistStorage.canAddWatchlist()) {
                        if (getHost() != null) {
                            getHost().showDialog(103);
                        } else {
                            LogUtils.logFailure(String.format("WatchlistLibraryWebAppSubscription.preProcessCustomSentData: failed to process %s, no activity.",
                                    action));
                        }
                    } else {
                        signOff();
                    }
                }
            });

        } else if (LogUtils.equalsIgnoreEmpty(action, "close_watchlist")) {
            // Removes the watchlist whose id is given, or "" when missing, refreshes the quotes
            // page after removal, and still forwards the action through super.
            JSONObject actionData = data.optJSONObject("data");
            if (actionData == null) {
                LogUtils.logFailure("WatchlistLibraryWebAppSubscription.preProcessCustomSentData: unexpected data format:" + data);
            } else {
                WatchlistStorage.removeWatchlist(actionData.optString("id"), new Runnable() {
                    @Override
                    public void run() {
                        getPriceLadder();
                    }
                });
            }
            res = super.handleAction(data, action);
        } else if (LogUtils.equalsIgnoreEmpty(action, "manage_tabs")) {
            // Opens the tab editor from the host activity, then forwards the action through super.
            QuoteTabEditActivity.startEditor(getHost());
            res = super.handleAction(data, action);
        } else if (LogUtils.equalsIgnoreEmpty(action, "new_scanner") ||
                LogUtils.equalsIgnoreEmpty(action, "close_scanner")) {
            String message = String.format("Action %s isn't supported yet", action);
            LogUtils.logFailure("atchlistLibraryWebAppSubscription.preProcessCustomSentData:" + message);
            showMessage(message, false);
        } else if (LogUtils.equalsIgnoreEmpty(action, "native_header")) {
            // Order matters: the title is reset and the tabs are cleared first. A center with
            // exactly one item sets the title, and any other count builds tabs, so zero items show
            // an empty bar. The toolbar tools are then cleared before the right items are added.
            // For example, center [{"TXT":"Lists"}] gives the title "Lists", and two center items
            // give two fixed tabs. Each call posts to the UI thread in this order.
            JSONObject actionData = data.optJSONObject("data");
            WatchlistLibraryWebAppActivity activity = getHost();
            if (actionData != null) {
                JSONArray center = actionData.optJSONArray("center");
                JSONArray right = actionData.optJSONArray("right");
                JSONArray left = actionData.optJSONArray("left");
                if (activity != null) {
                    activity.resetTitle();
                    activity.clearTabs();
                    if (center != null) {
                        if (center.length() == 1) {
                            JSONObject title = center.optJSONObject(0);
                            activity.setHeaderTitle(title != null ? title.optString("TXT") : null);
                        } else {
                            activity.setTabs(parseHeaderItems(center));
                        }
                    }
                    activity.clearHeader();
                    if (right != null) {
                        activity.addHeaderActions(parseHeaderItems(right));
                    }
                }
                // Exactly one left item sets the back code; zero or several clear it. This runs
                // even without a host, but only when "data" is an object.
                if (left != null && left.length() == 1) {
                    JSONObject back = left.optJSONObject(0);
                    headerActionCode = back != null ? back.optString("COD") : null;
                } else {
                    headerActionCode = null;
                }
            }
        } else {
            LogUtils.logFailure(String.format("WatchlistLibraryWebAppSubscription.preProcessCustomSentData: action=%s, data=%s", action, data));
            res = super.handleAction(data, action);
        }
        return res;
    }

    /**
     * Saves the watchlist and sends the web consumer a success response.
     */
    void addWatchlist(final String id, final String name, final boolean readOnly, final String requestID) {
        WatchlistStorage.saveWatchlist(id, name, readOnly, new Runnable() {
            @Override
            public void run() {
                showAddedMessage(name);
                getPriceLadder();
                JSONObject response = sameAction(requestID, "SUCCESS");
                WebDrivenConsumer consumer = getConsumer();
                if (response != null && consumer != null) {
                    consumer.sendToWebApp(response.toString());
                }
            }
        });
    }
    /**
     * Builds {"action":"actionResponse","data":{"requestID":..,"status":..}}, or returns null when
     * JSON building fails, in which case the callers send nothing.
     */
    private JSONObject sameAction(String requestID, String status) {
        JSONObject r;
        try {
            r = new JSONObject();
            r.put("action", "actionResponse");
            JSONObject data = new JSONObject();
            data.put("requestID", requestID);
            data.put("status", status);
            r.put("data", data);
        } catch (JSONException ex) {
            LogUtils.logFailure(ex.getMessage());
            r = null;
        }
        return r;
    }

    /**
     * Sends the web consumer a fail response for the given request.
     */
    void sendFailResponse(String requestID) {
        JSONObject response = sameAction(requestID, "FAIL");
        WebDrivenConsumer consumer = getConsumer();
        if (response != null && consumer != null) {
            consumer.sendToWebApp(response.toString());
        }
    }

    /**
     * The localized string is a format pattern that receives the watchlist name.
     */
    private void showAddedMessage(String name) {
        String msg = String.format(ResourceLookup.getString(R.string.WATCHLIST_HAS_BEEN_ADDED_TO_YOUR_TABS), name);
        showMessage(msg, true);
    }

    /**
     * Shows the message of a prompt from the web app, e.g. {"message":"Please refer to ..."}.
     */
    private void handlePrompt(JSONObject data) {
        // An empty or missing "message" shows nothing.
        String message = data.optString("message");
        if (LogUtils.isNotEmpty((CharSequence) message)) {
            showMessage(message, false);
        }
    }

    /**
     * Uses a snackbar in the host's coordinator view when it exists, otherwise a long toast on the
     * current activity, and otherwise nothing; made is passed straight to showSnackbar and is true
     * only for the added-watchlist message.
     */
    private void showMessage(final String msg, final boolean made) {
        ViewUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                WatchlistLibraryWebAppActivity activity = getHost();
                View container = activity != null ? activity.findViewById(R.id.coordinator) : null;
                if (container != null) {
                    ViewUtils.showSnackbar(activity, container, msg, made);
                } else if (ActivityDialogController.getCurrentActivity() != null) {
                    Toast.makeText(ActivityDialogController.getCurrentActivity(), msg, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    public void downloadFiles(JSONArray files, WebDrivenConsumer consumer) {
    }
    @Override
    protected void sendMessage(JSONObject data) {
    }
    /**
     * When "native_header" supplied a back code, back sends that code to the page instead of
     * running the default back handling.
     */
    @Override
    public void sendBackPress() {
        if (headerActionCode != null) {
            sendHeaderAction(headerActionCode);
        } else {
            super.sendBackPress();
        }
    }

    /**
     * Sends {"action":"native_header_action","data":{"COD":code}}; toolbar buttons, tab selection
     * and back presses all use this. It is only logged when no consumer is attached.
     */
    public void sendHeaderAction(String code) {
        JSONObject j = new JSONObject();
        try {
            j.put("action", "native_header_action");
            JSONObject d = new JSONObject();
            d.put("COD", code);
            j.put("data", d);
        } catch (JSONException e) {
            LogUtils.logError("WebDrivenSubscription.sendHeaderActionToWebApp: " + e, e);
        }
        WebDrivenConsumer consumer = getConsumer();
        if (consumer != null) {
            consumer.sendToWebApp(j.toString());
        } else {
            LogUtils.logVerbose("no consumer: sendHeaderActionToWebApp ignored");
        }
    }

    /**
     * Skips entries that are not objects; a missing TXT or COD becomes "", and SEL defaults to
     * false. For example, [{"TXT":"Mine","COD":"m","SEL":true}, 5] yields one selected item.
     */
    private ArrayList<HeaderItem> parseHeaderItems(JSONArray items) {
        ArrayList<HeaderItem> res = new ArrayList<>();
        for(int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item != null) {
                String text = item.optString("TXT");
                String code = item.optString("COD");
                boolean selected = item.optBoolean("SEL",false);
                res.add(new HeaderItem(text, code, selected));
            }
        }
        return res;
    }

    /**
     * Read-only holder for one parsed header entry: label, code to send back and initial
     * selection.
     */
    class HeaderItem {
        private String text;
        private String code;
        private boolean selected;
        String getText() {
            return text;
        }
        String getCode() {
            return code;
        }
        boolean isSelected() {
            return selected;
        }

        HeaderItem(String text, String code, boolean selected) {
            this.text = text;
            this.code = code;
            this.selected = selected;
        }
    }

    /**
     * Watchlist source used by the handshake; set by addChild.
     */
    private WatchlistStorage.WatchlistSource tab;

    /**
     * Create dialog for adding new watchlist, and handle user input.
     */
    Dialog createNewWatchlistDialog() {
        Validator validator = new Validator() {
            @Override
            public boolean validate(final String name) {
                boolean valid = false;
                if (BaseUtils.isNotEmpty(LogUtils.trimText(name).trim())) {
                    WatchlistStorage.addLocalWatchlist(name, new Runnable() {
                        @Override
                        public void run() {
                            showAddedMessage(name);
                            getPriceLadder();
                        }
                    });
                    valid = true;
                } else {
                    showMessage(ResourceLookup.getString(R.string.FAILED_YOUR_WATCHLIST_NAME_IS_EMPTY), false);
                }
                return valid;
            }
        };
        Validator.DialogEditHolder h = ActivityUtils.buildEditDialog(R.layout.page_add_dialog, getHost(),
                103, ResourceLookup.getString(R.string.NEW_WATCHLIST), null, null, validator);
        // Limits the escaped length of the entered name through WatchlistNameFilter, with toasts
        // shown from the host.
        h.getEditText().setFilters(new InputFilter[]{new WatchlistNameFilter(getHost())});
        return h.getDialog();
    }

    private void getPriceLadder() {
        // Notifies the quotes page that its rows have changed.
        QuotesSubscription qp = AppRegistry.getQuotesPage();
        if (qp != null) {
            qp.notifyRowsChanged(false);
        }
    }

    /**
     * Called wherever canAddWatchlist fails; QuotesPageTracker.MAX_PAGES is formatted into the
     * message.
     */
    private void signOff() {
        // Shown when no more watchlist pages can be added
        String message = ResourceLookup.getFormattedString(R.string.MAXIMUM_NUMBER_OF_PAGES_EXCEEDED,
                QuotesPageTracker.MAX_PAGES);
        showMessage(message, false);
    }
}
