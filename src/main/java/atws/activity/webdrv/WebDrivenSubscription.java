package atws.activity.webdrv;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import app.JsonHelper;
import app.LogUtils;
import app.StringUtils;
import app.Base64Codec;

import app.net2.ClientRequest;
import app.net2.DownloadField;
import app.net2.DownloadPayload;
import app.net2.HandshakePayload;
import app.net2.HttpFetchTask;
import app.net2.ResponseListener;

import atws.activity.base.BaseActivity;
import atws.activity.base.DialogFragmentHost;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.StatefulActivityBinder;
import atws.shared.activity.options.ContractSelection;
import atws.shared.activity.orderentry.MessageDialogBuilder;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.app2.ComponentLocator;
import atws.shared.dialog.SuppressibleButtonDialog;
import atws.shared.persistent.AppPreferences;
import atws.shared.persistent.PersistentStorageImpl;
import atws.shared.util.ViewUtils;
import atws.app.SessionClient;
import atws.helper.ActivityUtils;

import messages.Message2;
import messages.MessageProxy;

import pricing.IdRegistry;
import pricing.TradingControl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract base for one web-app session. Subclasses supply what differs per app: how incoming data
 * becomes a string for the web app (processAction), how non-initial file lists are fetched
 * (downloadFiles), how dialog replies are sent (sendMessage), the request type code, the
 * handshaker, the subscription info and the key that names the app's file in storage.
 */
public abstract class WebDrivenSubscription<T extends BaseActivity> extends StatefulActivityBinder<T> {

    /**
     * Set by onBindFragment and cleared by onUnbindFragment through setConsumer; null while no
     * fragment is bound. Most readers copy it into a local first, so the null check and the later
     * call see the same object even if it is replaced in between.
     */
    private WebDrivenConsumer consumer;

    /**
     * Replaced on every subscribe; its request id becomes sessionId, and onDisconnected uses it to
     * resend the handshake, so onDisconnected needs a prior subscribe.
     */
    private HandshakePayload handshaker;

    /* Controls reloading of the web view content */
    public enum ReloadPolicy {
        ALWAYS,
        ONLY_IF_NEEDED
    }

    /**
     * Read only by loadWebViewData, to decide whether a file entry without fresh data should be
     * loaded again.
     */
    private final ReloadPolicy reloadPolicy;

    public WebDrivenSubscription(BaseSubscription.SubscriptionKey subscriptionKey) {
       // The one-argument form always reloads.
       this(subscriptionKey, ReloadPolicy.ALWAYS);
    }

    public WebDrivenSubscription(BaseSubscription.SubscriptionKey subscriptionKey, ReloadPolicy reloadPolicy) {
        super(subscriptionKey);
        this.reloadPolicy = reloadPolicy;
    }

    protected WebDrivenConsumer getConsumer() {
        return consumer;
    }

    protected abstract String processAction(final JSONObject json);

    public abstract void downloadFiles(final JSONArray files, WebDrivenConsumer consumer);

    protected abstract void sendMessage(final JSONObject message);

    protected abstract ClientRequest.MessageType getRequestCallback();

    protected abstract HandshakePayload createHandshaker();

    protected abstract DownloadPayload getSubscriptionInfo();

    protected abstract String getSubscriptionKey();

    /**
     * Identifies this session in every send, subscribe and cancel made through TradingControl;
     * null until the first subscribe.
     */
    private String sessionId;

    /**
     * The most recent HTTP task started by sendHttpRequest; cleared when it completes, when its
     * timeout fires, or on unsubscribe.
     */
    private HttpFetchTask httpRequester;

    /**
     * Becomes true on the first onBindActivity and is not reset anywhere in this class; subscribe
     * checks it before registering with the activity provider.
     */
    private boolean started;

    /**
     * FIFO of server data that arrived while consumer was null. Cleared by subscribe and start,
     * drained by setConsumer.
     */
    private ConcurrentLinkedQueue<QueuedMessage>  pendingMessages = new ConcurrentLinkedQueue<QueuedMessage>();

    /**
     * INITIAL means the next "DL" response is the web app's initial file set; SIMPLE means the
     * next "DL" goes through the subclass's downloadFiles; NONE means every response goes to
     * dispatchData.
     */
    private enum ReceiveState {
        INITIAL,
        SIMPLE,
        NONE
    }

    /**
     * Starts at NONE, so responses before the first subscribe are dispatched as ordinary data.
     */
    private ReceiveState receiveState = ReceiveState.NONE;

    /**
     * Set each time a non-telemetry message from the web app is forwarded, cleared by
     * sendBackPress; read through isAwaitingReply.
     */
    private final AtomicBoolean awaitingReply = new AtomicBoolean();

    boolean isAwaitingReply() {
        return awaitingReply.get();
    }

    /**
     * Passed along with every subscribe and send; subclasses override it to mark the session as
     * embedded.
     */
    protected boolean isEmbedded() {
        return false;
    }

    /**
     * Opens a URL against whatever activity is current when the action state runs; an empty or
     * null URL is skipped.
     */
    private class UrlOpener extends ActivityActionState {
        private String url;

        /**
         * Stores the URL before startOnWorker, because execute reads the field rather than taking
         * an argument; a second call before execute runs replaces the first URL.
         */
        void setUrl(String url) {
            this.url = url;
            startOnWorker();
        }

        @Override
        public void execute() {
            // Copies the field once, so the emptiness check and the open use the same value.
            String url = this.url;
            if (LogUtils.isNotEmpty((CharSequence) url)) {
                ViewUtils.openUrl(getActivity(), url);
            }
        }
    }

    private UrlOpener urlOpener;

    /**
     * Posts loadFiles through BaseTwsPlatform.post instead of running it inside the response
     * callback; loadFiles' boolean result is discarded here.
     */
    public void deliverFiles(final JSONArray files, final WebDrivenConsumer consumer) {
        BaseTwsPlatform.post(new Runnable() {
            @Override
            public void run() {
                loadFiles(files, consumer);
            }
        });
    }

    /**
     * Returns true when the list was handled without a JSON or I/O error, and false when the
     * consumer is null or an error stopped it. With files [{"FN":"other"},{"FN":key,"FD":...}],
     * only the second entry is loaded; an entry whose FN is missing throws and stops the loop at
     * that point.
     */
    private boolean loadFiles(final JSONArray files, final WebDrivenConsumer consumer) {
        boolean rc = false;
        if (consumer != null) {
            try {
                if (files.length() == 0) {
                    // An empty list carries no entries, so the copy already in storage under the
                    // subscription key is loaded directly, without consulting reloadPolicy.
                    consumer.loadData(PersistentStorageImpl.instance().readWebAppFile(getSubscriptionKey()));
                } else {
                    for (int i = 0; i < files.length(); i++) {
                        JSONObject jsonObject = files.getJSONObject(i);
                        // Entries for other keys are skipped; getString throws when FN is missing.
                        if (jsonObject.getString("FN").equals(getSubscriptionKey())) {
                            loadWebViewData(loadFileContent(jsonObject), jsonObject, consumer);
                        }
                    }
                }
                // Set even when no entry matched the key and nothing was loaded.
                rc = true;
            } catch (JSONException | IOException e) {
                LogUtils.logValue(e.getMessage(), true);
            }
        }
        return rc;
    }

    /**
     * When the entry has FD, its decoded content is saved under FN with version FV (which must
     * then be present, or getString throws) before reading. Either way the returned text is read
     * back from storage, so an entry without FD yields whatever was stored earlier for that name.
     */
    private String loadFileContent(JSONObject jsonObject) throws JSONException, IOException {
        String fileName = jsonObject.getString("FN");
        if (jsonObject.has("FD")) {
            String version = jsonObject.getString("FV");
            // FD is base64 encoded string
            String fileData = Base64Codec.decodeString(jsonObject.getString("FD"));
            PersistentStorageImpl.instance().saveWebAppFile(fileName, version, fileData);
        }

        return PersistentStorageImpl.instance().readWebAppFile(fileName);
    }

    /**
     * Loads when the policy is ALWAYS, when the entry carried fresh data, or when the consumer has
     * nothing loaded. Example: ONLY_IF_NEEDED, an entry {"FN":key,"FV":"2"} with no FD, and
     * content already shown leads to the skip branch and only a log line.
     */
    private void loadWebViewData(final String data, final JSONObject jsonObject, final WebDrivenConsumer consumer) {
        final String content = consumer.getLoadedContent();
        if (reloadPolicy == ReloadPolicy.ALWAYS || jsonObject.has("FD") /* data included  */|| LogUtils.isEmpty((CharSequence) content) /* nothing loaded yet */) {
            consumer.loadData(data);
        } else {
            LogUtils.logValue(String.format("WebDrivenSubscription.loadWebViewData: skipped reloading %s since same content", content), true);
        }
    }

    /**
     * Called only after onResponse has checked that P exists; a P that is not an object makes
     * getJSONObject throw, which onResponse catches. The result decides only how the response is
     * logged.
     */
    private boolean hasMarketData(JSONObject jsonObject) throws JSONException {
        return jsonObject.getJSONObject("P").has("data")
                && jsonObject.getJSONObject("P").getJSONObject("data").has("market_data");
    }

    @Override
    protected void subscribe() {
        // Registration with the activity provider happens only once an activity has been bound.
        if (getPriceLadder()) {
            ComponentLocator.getActivityProvider().addSubscription(this);
        }
        // The queue and receive state are reset before subscribing, so stale data from an earlier
        // session is not replayed and the first "DL" of this session is handled as the initial
        // file set.
        pendingMessages.clear();
        receiveState = ReceiveState.INITIAL;
        handshaker = createHandshaker();
        // sessionId must be set before the subscribe call, because every later send and cancel
        // uses it.
        sessionId = handshaker.getRequestId();

        TradingControl.getInstance().subscribe(responseListener, sessionId, getSubscriptionInfo().toString(), getRequestCallback().getCode(), isEmbedded());
    }

    /**
     * Returns the started flag, which onBindActivity sets.
     */
    private boolean getPriceLadder() {
        return started;
    }

    @Override
    protected void unsubscribe() {
        // The OFF message goes first, while sessionId still names the live session;
        // sendCancelRequest runs last, after local cleanup.
        signOff();

        // Cancelling the pending HTTP fetch keeps its onComplete from delivering a response to a
        // consumer that is being cleaned up.
        if (httpRequester != null) {
            httpRequester.cancel(true);
            httpRequester = null;
        }

        if (consumer != null) {
            // Only cleans up the consumer; the reference itself stays until the fragment is
            // unbound.
            consumer.cleanup();
        }

        sendCancelRequest();
    }

    /**
     * Starts the web app content afresh: messages queued for a consumer are dropped and the
     * consumer's loaded content is cleared, so the next files received are loaded again.
     */
    public void start() {
        pendingMessages.clear();
        // Local copy so the null check and cleanup act on the same consumer.
        WebDrivenConsumer consumer = this.consumer;
        if (consumer != null) {
            consumer.cleanup();
        }
    }

    public void sendCancelRequest() {
        // Builds a ClientRequest for this sessionId and request type, with a null first argument,
        // and hands it to TradingControl to cancel.
        TradingControl.getInstance().cancelRequest(new ClientRequest(null, sessionId, getRequestCallback().getCode()));

    }

    @Override
    protected void onBindFragment(DialogFragmentHost context) {
        // The host must implement WebDrivenConsumer, otherwise the cast throws ClassCastException.
        // Setting the consumer also replays anything queued.
        setConsumer((WebDrivenConsumer) context);
    }

    @Override
    protected void onUnbindFragment(DialogFragmentHost context) {
        setConsumer((WebDrivenConsumer) null);
    }

    /**
     * Binding an activity marks the subscription as started and then lets the subclass bind.
     */
    @Override
    protected void onBindActivity(T activity) {
        started = true;
        bind2(activity);
    }

    @Override
    protected void onUnbindActivity(T activity) {
        // Unbinding the activity leaves started as it is.
        unbind2(activity);
    }

    /**
     * Hook for subclasses, called from onBindActivity after started is set; empty by default.
     */
    protected void bind2(Activity activity) {
    }

    /**
     * Hook for subclasses, called from onUnbindActivity; empty by default.
     */
    protected void unbind2(Activity activity) {
    }

    /**
     * Entry point for JSON text from the web app. If parsing fails, action stays null, nothing is
     * preprocessed and the send below still runs with a null payload; the same null is sent when
     * preProcessSentData handles an action natively.
     */
    public void handleMessage(String message) {
        JSONObject action = null;
        try {
            action = new JSONObject(message);
        } catch (JSONException e) {
            LogUtils.logValue(e.getMessage(), true);
        }
        // telemetry is handled locally, everything else goes to the web app session
        if ((action == null) || !handleTelemetry(action)) {
            String preprocessed = null;
            // Set before the send for every message that is not telemetry.
            awaitingReply.set(true);
            if (action != null) {
                preprocessed = preProcessSentData(action);
            }
            TradingControl.getInstance().sendMessage(sessionId, preprocessed, getRequestCallback().getCode(), isEmbedded());
        }
    }

    /**
     * Returns true only for action "web_app_telemetry", whose data object (null if absent) is
     * reported through TradingControl's telemetry; handleMessage then sends nothing to the server.
     */
    private boolean handleTelemetry(JSONObject jsonObject) {
        boolean rc = false;
        String action = jsonObject.optString("action");
        if ("web_app_telemetry".equals(action)) {
            rc = true;
            JSONObject data = jsonObject.optJSONObject("data");
            TradingControl.getInstance().telemetry().report(data);
        }
        return rc;
    }

    /**
     * Registered by subscribe. Routing by receiveState happens first; the logging that follows is
     * independent of it, so every response is logged in some form.
     */
    private final ResponseListener responseListener = new ResponseListener() {
        @Override
        public void onResponse(JSONObject data, MessageProxy proxy) {
            try {
                String type = data.getString("T");
                // While the state is INITIAL or SIMPLE, only "DL" responses are acted on; other
                // types are neither dispatched nor queued, only logged below.
                if (receiveState != ReceiveState.NONE) {
                    if (type.equals("DL")) {
                        JSONObject payload = data.getJSONObject("P");
                        if (receiveState == ReceiveState.INITIAL) {
                            WebDrivenConsumer consumer = WebDrivenSubscription.this.consumer;
                            if (consumer != null) {
                                handleInitialFiles(payload, consumer);
                            } else {
                                // No consumer yet: the payload is queued and replayed by
                                // setConsumer through handleInitialFiles.
                                pendingMessages.offer(new QueuedMessage(QueuedMessageType.INITIAL_FILE_DOWNLOAD, payload));
                            }
                            // After one "DL" the state is NONE, so any later "DL" is treated as
                            // ordinary data by dispatchData.
                            receiveState = ReceiveState.NONE;
                            LogUtils.logValue("Initial files received", true);
                        } else if (receiveState == ReceiveState.SIMPLE) {
                            WebDrivenConsumer consumer = WebDrivenSubscription.this.consumer;
                            if (consumer != null) {
                                handleFiles(payload, consumer);
                            } else {
                                pendingMessages.offer(new QueuedMessage(QueuedMessageType.FILE_DOWNLOAD, payload));
                            }
                            receiveState = ReceiveState.NONE;
                            LogUtils.logValue("Files received", true);
                        }
                    }
                } else {
                    // NONE state: the response goes to the consumer now or is queued as SIMPLE.
                    dispatchData(data);
                    if (TradingControl.isLoginPending()) {
                        LogUtils.logValue("Web driven receive data", true);
                    }
                }

                // For "DL", the whole message is logged while login is pending, otherwise only the
                // first file name; an empty FL array makes getJSONObject(0) throw, which the catch
                // below logs after routing has already happened.
                if (type.equals("DL")) {
                    if (TradingControl.isLoginPending()) {
                        LogUtils.logValue(data.toString(), true);
                    } else {
                        LogUtils.logValue("File download received: " + data.getJSONObject("P").getJSONArray("FL")
                                .getJSONObject(0).getString("FN"), true);
                    }
                } else if (data.has("P") && hasMarketData(data)) {
                    logReceived(data, proxy, true);
                } else if (LogUtils.isEqual(type, "BT")) {
                    logReceived(data, proxy, true);
                } else {
                    logReceived(data, proxy, false);
                }
            } catch (JSONException e) {
                LogUtils.logError("onReceiveData error " + e, e);
            }
        }

        private void logReceived(JSONObject data, MessageProxy ressponse, boolean silentLog) {
            // The condition reduces to: always log when not silent, otherwise only while login is
            // pending.
            if (silentLog && TradingControl.isLoginPending() || !silentLog) {
                // A strict proxy marks the message as decrypted; its summary replaces the raw JSON
                // only when Message2.logEnabled is also true.
                boolean isDecrypted = ressponse != null && ressponse.isStrict();
                LogUtils.logValue((isDecrypted ? "[DECRYPTED]:" : "") + ((Message2.logEnabled && isDecrypted) ? ressponse.toSummary() : data.toString()), true);
            }
        }

        @Override
        public void onText(String text) {
            LogUtils.logValue("Web driven transmission failed because of " + text, true);
            toastState.setMessage(text, 0);
        }
    };

    /**
     * Declared after responseListener but read only when onText runs, which is after construction,
     * so the listener never sees it unset.
     */
    private final ToastState toastState = new ToastState();

    /**
     * Reads a request object from the web app. url, method and timeout are required; a missing one
     * throws, the error is logged and no task starts. user_agent, requestID and referer are
     * optional and stay null when absent. Example: {"url":"u","method":"GET","timeout":5000}
     * yields a task with null agent, tag and referer, cancelled after 5000 ms if still running.
     */
    void sendHttpRequest(String requestData) {
        try {
            final JSONObject jsonObject = new JSONObject(requestData);
            final String url = jsonObject.getString("url");
            final String method = jsonObject.getString("method");
            String userAgent = null;
            if (jsonObject.has("user_agent")) {
                userAgent = jsonObject.getString("user_agent");
            }
            String requestId = null;
            if (jsonObject.has("requestID")) {
                requestId = jsonObject.getString("requestID");
            }
            String referer = null;
            if (jsonObject.has("referer")) {
                referer = jsonObject.getString("referer");
            }
            final int timeout = jsonObject.getInt("timeout");
            // A new request replaces the field without cancelling the earlier task; the earlier
            // task can still run to its onComplete.
            final HttpFetchTask task = new HttpFetchTask();
            httpRequester = task;

            // cancel the request if it is still running after the timeout
            final Handler h = new Handler();
            final Runnable r = new Runnable() {
                @Override
                public void run() {
                    // The timer cancels only if this task is still the current one and not already
                    // cancelled; once a newer request has replaced the field, the older task's
                    // timer does nothing.
                    if (httpRequester == task && !task.isCancelled()) {
                        task.cancel(true);
                        httpRequester = null;
                    }
                }
            };
            // The delay is the request's "timeout" value in milliseconds; if it fires first, the
            // task is cancelled and the field cleared, so a late onComplete finds nothing to cancel.
            h.postDelayed(r, timeout);
            final String finalUserAgent = userAgent;
            final String finalRequestId = requestId;
            final String finalReferer = referer;
            HttpFetchTask.HttpFetchListener listener = new HttpFetchTask.HttpFetchListener() {
                @Override
                public String getUrl() {
                    return url;
                }

                @Override
                public String getMode() {
                    return method;
                }

                @Override
                public String getUserAgent() {
                    return finalUserAgent;
                }

                @Override
                public String getTag() {
                    return finalRequestId;
                }

                @Override
                public String getReferer() {
                    return finalReferer;
                }

                @Override
                public int getTimeout() {
                    return timeout;
                }

                @Override
                public void onComplete(int status, String message, String id) {
                    sendHttpResponse(status, message, id);
                    httpRequester = null;
                }

                @Override
                public String toString() {
                    return "HttpRequester: url=" + url + " method=" + method +
                            " userAgent=" + finalUserAgent +
                            " requestId=" + finalRequestId +
                            " referer=" + finalReferer +
                            " timeout=" + timeout;
                }
            };

            LogUtils.logValue("Sending http request: " + listener, true);
            // Runs through the field, which on this thread still holds the task just created.
            httpRequester.execute(listener);
        } catch (JSONException e) {
            LogUtils.logValue(e.getMessage(), true);
        }
    }

    /**
     * Builds {"status":..,"responseText":..,"requestID":..}, leaving requestID out when null.
     * Example: status 200, message "ok", id "7" gives
     * {"status":200,"responseText":"ok","requestID":"7"}. With no consumer the response is
     * dropped, not queued.
     */
    private void sendHttpResponse(int status, String message, String requestId) {
        JSONObject responseObject = new JSONObject();
        LogUtils.logValue("Received http request: code=" + status + " requestId=" + requestId + " message=" + message, true);
        try {
            responseObject.put("status", status);
            responseObject.put("responseText", message);
            if (requestId != null) {
                responseObject.put("requestID", requestId);
            }

            WebDrivenConsumer consumer = this.consumer;
            if (consumer != null) {
                consumer.deliverHttpResponse(responseObject.toString());
            }
        } catch (JSONException e) {
            LogUtils.logValue(e.getMessage(), true);
        }
    }

    /**
     * Passing null only detaches and keeps the queue. A non-null consumer receives every queued
     * item in arrival order through the same handlers used for live data; an item that fails is
     * logged and the loop continues with the next.
     */
    protected void setConsumer(WebDrivenConsumer consumer) {
        this.consumer = consumer;
        if (consumer != null) {
            // deliver messages that arrived while no consumer was attached
            while (!pendingMessages.isEmpty()) {
                QueuedMessage item = pendingMessages.poll();
                try {
                    switch (item.getType()) {
                        case INITIAL_FILE_DOWNLOAD:
                            handleInitialFiles(item.getData(), consumer);
                            break;
                        case FILE_DOWNLOAD:
                            handleFiles(item.getData(), consumer);
                            break;
                        case SIMPLE:
                            handleSimpleData(item.getData(), consumer);
                            break;
                    }
                } catch (JSONException e) {
                    LogUtils.logValue("Consuming message failed: " + e.getMessage(), true);
                }
            }
        }
    }

    /**
     * Combines the request type code and subscription key; with code 42 and key "cal" the key is
     * "web_app_42_cal". Shared by save_settings_local and onDisconnected so both use the same
     * setting.
     */
    protected String buildStorageKey() {
        return "web_app_" + getRequestCallback().getCode() + "_" + getSubscriptionKey();
    }

    /**
     * Sends the handshake with the settings the web app last saved under the storage key, or null
     * data when nothing was saved or the key is empty. Needs subscribe to have run, since it uses
     * the handshaker and sessionId.
     */
    public void onDisconnected() {
        String data = null;

        String storageKey = buildStorageKey();
        if (LogUtils.isNotEmpty((CharSequence) storageKey)) {
            data = AppPreferences.instance.loadSetting(storageKey);
        }

        TradingControl.getInstance().sendMessage(sessionId, handshaker.toJson(data), getRequestCallback().getCode(), isEmbedded());
        LogUtils.logValue("Handshake sent", true);
    }

    /**
     * Sends {"T":"OFF"} on the current session; a JSON error is logged and nothing is sent.
     */
    private void signOff() {
        try {
            JSONObject message = new JSONObject();
            message.put("T", "OFF");
            TradingControl.getInstance().sendMessage(sessionId, message.toString(), getRequestCallback().getCode(), isEmbedded());
        } catch (JSONException e) {
            LogUtils.logValue("Couldn't sign off from web app: " + e.getMessage(), true);
        }
    }

    /**
     * Same routing as live data: handled now when a consumer is bound, otherwise queued as SIMPLE
     * for setConsumer.
     */
    protected void dispatchData(JSONObject data) {
        WebDrivenConsumer consumer = this.consumer;
        if (consumer != null) {
            handleSimpleData(data, consumer);
        } else {
            pendingMessages.offer(new QueuedMessage(QueuedMessageType.SIMPLE, data));
        }
    }

    /**
     * Returns the string to send to the server for user_input, clientStarted and whatever
     * handleAction returns; the natively handled actions leave it null. user_input and
     * clientStarted must match exactly, "back" goes through LogUtils.sameText, the rest through
     * sameAction. A missing "action" key throws and null is returned.
     */
    private final String preProcessSentData(JSONObject jsonObject) {
        String  rc = null;
        try {
            JSONObject modifiedPayload = new JSONObject();
            String action = jsonObject.getString("action");
            // optJSONObject returns null when "data" is absent or not an object.
            final JSONObject data = jsonObject.optJSONObject("data");
            LogUtils.logMessage("preProcessSentData action=" + action + "; data=" + jsonObject);

            if (action.equals("user_input")) {
                buildUserInput(modifiedPayload, jsonObject);
                rc = modifiedPayload.toString();
            } else if (action.equals("clientStarted")) {
                buildClientStarted(modifiedPayload, jsonObject);
                rc = modifiedPayload.toString();
            } else if (sameAction(action, "url-open")) {
                openUrl(jsonObject);
            } else if (sameAction(action, "save_settings_local")) {
                // Store persistent settings
                String storageKey = buildStorageKey();
                if (LogUtils.isNotEmpty((CharSequence) storageKey)) {
                    AppPreferences.instance.saveSetting(storageKey, jsonObject.getJSONObject("data").toString());
                }
            } else if (sameAction(action, "trade_contract")) {
                // optString yields "" for absent keys, so secType and source may be empty; only
                // conidEx and the side are required.
                String conidEx = data.optString("conidEx");
                String secType = data.optString("secType");
                String orderSide = data.optString("action");
                String tradingSource  = data.optString("source");

                if (LogUtils.isNotEmpty((CharSequence) conidEx) && LogUtils.isNotEmpty((CharSequence) orderSide)) {
                    tradeContract(orderSide, conidEx, secType, tradingSource);
                } else {
                    LogUtils.logFailure(String.format("CalendarSubscription.preProcessSentData: '%s' failed due ConidEx or Side missing (data=%s)", action, data));
                }
            } else if (sameAction(action, "quote_details") || (sameAction(action, "open_quote_details"))) {
                String conidEx = data.optString("conidEx");
                String secType = data.optString("secType");
                if (LogUtils.isNotEmpty((CharSequence) conidEx)) {
                   openContractDetails(conidEx, secType);
                } else {
                    LogUtils.logFailure(String.format("CalendarSubscription.preProcessSentData: '%s' failed due ConidEx missing (data=%s)", action, data));
                }
            } else if (sameAction(action, "add_to_watchlist")) {
                // conidEx may be an array or a single string; the string is read only when no
                // array is present.
                final JSONArray conidExList = data.optJSONArray("conidEx");
                String conidEx = null;
                if (conidExList == null) {
                    conidEx = data.optString("conidEx");
                }

                // a single conidEx is wrapped into a list
                JSONArray list = conidExList;
                // Example: {"conidEx":"a"} becomes ["a"]. With neither form present optString
                // gives "", list stays null and the failure is logged.
                if (LogUtils.isNotEmpty((CharSequence) conidEx)) {
                    list = new JSONArray();
                    list.put(conidEx);
                }

                if (list != null) {
                    addToWatchlist(list);
                } else {
                    LogUtils.logFailure(String.format("CalendarSubscription.preProcessSentData: '%s' failed due ConidEx missing (data=%s)", action, data));
                }
            } else if (LogUtils.sameText(action, "back")) {
                final JSONObject backData = jsonObject.getJSONObject("data");
                // Only exit true does anything; otherwise the action is consumed and null
                // returned.
                boolean exit = backData.optBoolean("exit");
                if (exit) {
                    // Posted, so the toast and the refresh happen on the posting thread; the toast
                    // is shown only when both an activity and a message exist.
                    BaseTwsPlatform.post(new Runnable() {
                        @Override
                        public void run() {
                            Activity activity = getActivity();
                            String message = backData.optString("message", null);
                            if (activity != null && message != null) {
                                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                            }
                            requestActivityRefresh();
                        }
                    });
                }
            } else {
                // Any other action goes to the subclass; the default returns null, so nothing is
                // sent.
                rc = handleAction(jsonObject, action);
            }
        } catch (JSONException e) {
            LogUtils.logValue(e.getMessage(), true);
        }
        return rc;
    }

    protected String handleAction(JSONObject jsonObject, String action) throws JSONException {
        return null;
    }

    /**
     * Wraps the whole original object, action included: {"T":"IN","P":{...}}.
     */
    protected void buildUserInput(JSONObject modifiedPayload, JSONObject payload) throws JSONException {
        modifiedPayload.put("T", "IN");
        modifiedPayload.put("P", payload);
    }

    /**
     * Produces {"T":"AT","P":{"CT":data}}, with CT left out when the message has no data object.
     */
    protected void buildClientStarted(JSONObject modifiedPayload, JSONObject payload) throws JSONException {
        modifiedPayload.put("T", "AT");
        final JSONObject clientTimeZone = payload.optJSONObject("data");
        final JSONObject data = new JSONObject();
        if (clientTimeZone != null) {
            data.put("CT", clientTimeZone);
        }
        modifiedPayload.put("P", data);
    }

    protected void requestActivityRefresh() {
        // Only a WebDrivenActivity is closed; any other activity, or none, leaves things as they
        // are.
        BaseActivity activity = (BaseActivity) getActivity();
        if (activity != null && activity instanceof WebDrivenActivity) {
            ((WebDrivenActivity) activity).closeActivity();
        }
    }

    /**
     * The initial set is loaded from the response and storage through deliverFiles, while later
     * file lists go to the subclass's downloadFiles.
     */
    private void handleInitialFiles(final JSONObject response, WebDrivenConsumer consumer) throws JSONException {
        deliverFiles(response.getJSONArray("FL"), consumer);
    }

    private void handleFiles(final JSONObject response, WebDrivenConsumer consumer) throws JSONException {
        downloadFiles(response.getJSONArray("FL"), consumer);
    }

    /**
     * The subclass turns the server data into the string passed to the web app.
     */
    private void handleSimpleData(final JSONObject data, WebDrivenConsumer consumer) {
        consumer.sendToWebApp(processAction(data));
    }

    /**
     * One type per handler that setConsumer replays.
     */
    private enum QueuedMessageType {
        INITIAL_FILE_DOWNLOAD,
        FILE_DOWNLOAD,
        SIMPLE
    }

    private class QueuedMessage {
        private JSONObject data;
        private QueuedMessageType type;

        QueuedMessageType getType() {
            return type;
        }

        JSONObject getData() {
            return data;
        }

        QueuedMessage(QueuedMessageType type, JSONObject data) {
            this.data = data;
            this.type = type;
        }
    }

    /**
     * Sets "theme" to "light" or "dark" from ViewUtils; any Throwable, including a checked
     * JSONException, is rethrown unchanged through rethrowUnchecked.
     */
    protected JSONObject addThemeParam(JSONObject payload) {
        try {
            payload.put("theme", ViewUtils.isLightTheme() ? "light" : "dark");
            return payload;
        } catch (Throwable throwable) {
            throw rethrowUnchecked(throwable);
        }
    }

    /**
     * Reads the locale from the consumer's resources, so it needs a bound consumer; any Throwable
     * is rethrown unchanged.
     */
    protected JSONObject addLanguageParam(JSONObject payload) {
        try {
            payload.put("preferred_lang", consumer.getResources().getConfiguration().locale.toString());
            return payload;
        } catch (Throwable throwable) {
            throw rethrowUnchecked(throwable);
        }
    }

    protected JSONObject addUserParam(JSONObject payload) throws JSONException {
        String user = SessionClient.configureLoginMonitor().getEncryptedClientName();
        if (LogUtils.isNotEmpty((CharSequence) user)) {
            user = StringUtils.obfuscate(user);
            payload.put("user", user);
        }
        return payload;
    }

    // compares action names ignoring underscores
    private boolean sameAction(String action, String expected) {
        // Example: "savesettingslocal" matches "save_settings_local", while "url_open" does not
        // match "url-open", because hyphens are kept.
        return LogUtils.isEqual(action.replaceAll("_", ""), expected.replaceAll("_", ""));
    }

    /**
     * Posted; a missing data object or url is logged, leaves url null and ends in the empty-url
     * failure log.
     */
    protected void openUrl(final JSONObject payload) {
        BaseTwsPlatform.post(new Runnable() {
            @Override
            public void run() {
                String url = null;
                try {
                    url = payload.getJSONObject("data").getString("url");
                } catch (Exception e) {
                    LogUtils.logException(e);
                }
                if (LogUtils.isEmpty((CharSequence) url)) {
                    LogUtils.logFailure("Empty url for IBot action !");
                } else {
                    // One opener is created lazily and reused; each new url replaces the last one
                    // before startOnWorker runs it.
                    if (urlOpener == null) {
                        urlOpener = new UrlOpener();
                    }
                    urlOpener.setUrl(url);
                }
            }
        });
    }

    /**
     * Builds a modal dialog from a notification payload: id, order_id, conidEx, message ids
     * (registered with IdRegistry when present), title and text with fallback to their *_id keys,
     * flags, URLs and user actions as buttons. A JSON error is logged and no dialog is shown.
     */
    protected void handleNotification(JSONObject payload) {
        try {
            String subscriptionId = JsonHelper.getStringOrNull(payload, "id");
            Long orderId = JsonHelper.getLongOrNull(payload, "order_id");
            String conidEx = JsonHelper.getStringOrNull(payload, "conidEx");
            JSONArray messages = JsonHelper.getArrayOrNull(payload, "message_ids");

            ArrayList<String> messageList = new ArrayList<String>();
            if (messages != null) {
                for (int i = 0; i < messages.length(); i++) {
                    messageList.add(messages.getString(i));
                }
                IdRegistry.registerAll(messageList);
            }

            // Title and text are wrapped as single-element lists, possibly holding null when
            // neither key is present.
            final String title = getStringOrFallback(payload, "title", "title_id");

            final ArrayList<String> titleList = new ArrayList<String>();
            titleList.add(title);

            String text = getStringOrFallback(payload, "text", "text_id");

            final ArrayList<String> textList = new ArrayList<String>();
            textList.add(text);

            JSONArray actionFlags = JsonHelper.getArrayOrNull(payload, "flags");
            ArrayList<String> actionFlagList = new ArrayList<String>();
            if (actionFlags != null) {
                for (int i = 0; i < actionFlags.length(); i++) {
                    actionFlagList.add(actionFlags.getString(i));
                }
            }

            JSONArray urls = JsonHelper.getArrayOrNull(payload, "url");
            ArrayList<String> urlList = new ArrayList<String>();
            if (urls != null) {
                for (int i = 0; i < urls.length(); i++) {
                    urlList.add(urls.getString(i));
                }
            }

            JSONArray userActions = JsonHelper.getArrayOrNull(payload, "user_actions");
            String[] buttons = new String[userActions.length()];
            String[] submessageIds = new String[userActions.length()];
            boolean suppressible = false;

            for (int i = 0; i < userActions.length(); i++) {
                JSONObject userAction = userActions.getJSONObject(i);
                JSONArray options = JsonHelper.getArrayOrNull(userAction, "options");
                String text2 = getStringOrFallback(userAction, "text", "text_id");
                String userMessageId = JsonHelper.getStringOrNull(userAction, "id");

                // options are appended to the button text, separated by '|'
                if (options != null) {
                    for (int j = 0; j < options.length(); j++) {
                        String option = options.getString(j);
                        text2 = text2 + "|" + option;

                        if (option.equals("s")) {
                            suppressible = true;
                        }
                    }
                }
                buttons[i] = text2;
                submessageIds[i] = userMessageId;
            }
            // Positional arguments: message ids become messageTexts, the text list messageTitles,
            // the title list messageHeaders, and the suppressible flag hasExplanation.
            final MessageDialogSubscription modalMessage = new MessageDialogSubscription(
                    buttons,
                    submessageIds,
                    messageList,
                    textList,
                    titleList,
                    subscriptionId,
                    conidEx,
                    orderId,
                    urlList,
                    actionFlagList,
                    suppressible);
            showMessageDialog(modalMessage);
        } catch (JSONException e) {
            LogUtils.logValue(e.getMessage(), true);
        }
    }

    /**
     * Dialog builder whose selection listener sends the user's choice back through the owning
     * subscription's sendMessage.
     */
    private class MessageDialogSubscription extends MessageDialogBuilder {
        private final String subscriptionId;
        private final Long orderId;
        private final String conidEx;
        private final List<String> messageIds;

        private WebDrivenSubscription owner;

        private boolean canCancel;

        MessageDialogSubscription(String[] text,
                                  String[] messageIds,
                                  List<String> messageTexts,
                                  List<String> messageTitles,
                                  List<String> messageHeaders,
                                  String subscriptionId,
                                  String conidEx,
                                  Long orderId,
                                  List<String> urls,
                                  List<String> messageActionFlags,
                                  boolean hasExplanation) {
            super(text, messageIds, messageTexts, messageTitles, messageHeaders, subscriptionId, hasExplanation, true, urls);
            this.subscriptionId = subscriptionId;
            this.orderId = orderId;
            this.conidEx = conidEx;
            this.messageIds = messageActionFlags;
        }

        /**
         * Must run before any selection, because the listener calls owner.sendMessage. canCancel
         * is the negation of the created dialog's isValid.
         */
        SuppressibleButtonDialog attach(WebDrivenSubscription owner, Activity context) {
            this.owner = owner;
            SuppressibleButtonDialog dialog = super.createDialog(context, 128, false);
            canCancel = !dialog.isValid();
            return dialog;
        }

        @Override
        protected SuppressibleButtonDialog.SelectionListener createSelectionListener(final SuppressibleButtonDialog dialog) {
            return new SuppressibleButtonDialog.SelectionListener() {
                @Override
                public void onSelected(String arg) {
                    // Example: a valid dialog with the suppress box checked and choice "ok" sends
                    // {"id":..,"action_flags":["u"],"user_action":"ok"}; "h" is added first when
                    // canCancel is true.
                    JSONObject selection = new JSONObject();
                    JSONArray flags = new JSONArray();
                    try {
                        selection.put("id", subscriptionId);
                        if (canCancel) {
                            flags.put("h");
                        }
                        if (dialog.isSuppressChecked()) {
                            flags.put("u");
                        }
                        selection.put("action_flags", flags);
                        selection.put("user_action", arg);
                        owner.sendMessage(selection);
                    } catch (JSONException e) {
                        LogUtils.logValue(e.getMessage(), true);
                    }
                }
            };
        }
    }

    /**
     * The last dialog shown by showMessageDialog, replaced on each call and returned by getDialog.
     */
    private SuppressibleButtonDialog dialog;

    /**
     * Returns the value under key, else the value under fallback, else null.
     */
    private String getStringOrFallback(JSONObject object, String key, String fallback) throws JSONException {
        String rc = JsonHelper.getStringOrNull(object, key);
        if (rc == null) {
            rc = JsonHelper.getStringOrNull(object, fallback);
        }
        return rc;
    }

    /**
     * Dropped when no activity is bound; otherwise attached and displayed on the UI thread, which
     * also sets the dialog field there.
     */
    protected void showMessageDialog(final WebDrivenSubscription<T>.MessageDialogSubscription subscription) {
        final Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialog = subscription.attach(WebDrivenSubscription.this, activity);
                    dialog.display();
                }
            });
        }
    }

    Dialog getDialog() {
        return dialog;
    }

    /**
     * Clears awaitingReply even when no consumer is bound. The back message
     * {"action":"back","data":{}} goes straight to the web app, not to the server.
     */
    public void sendBackPress() {
        awaitingReply.set(false);
        JSONObject msg = new JSONObject();

        try {
            msg.put("action", "back");
            msg.put("data", new JSONObject());
        } catch (JSONException e) {
            LogUtils.logError("WebDrivenSubscription.sendBackPressToWebApp: " + e, e);
        }

        WebDrivenConsumer consumer = getConsumer();
        if (consumer != null) {
            consumer.sendToWebApp(msg.toString());
        } else {
            LogUtils.logVerbose("no consumer: sendBackPressToWebApp ignored");
        }
    }

    /**
     * Pairs the subscription key with the version stored locally for it.
     */
    protected DownloadField createRequest() {
        String version = PersistentStorageImpl.instance().getWebAppFile(getSubscriptionKey());
        return new DownloadField(getSubscriptionKey(), version);
    }

    /**
     * The order side is the first character of the action, so "BUY" gives 'B'; the caller has
     * already ensured the action is not empty.
     */
    private void tradeContract(final String action, final String conidEx, final String secType, final String tradingSource) {
        final Activity activity = getActivity();
        if (activity != null) {
            // The trade screen opens when there is no account, or when startFullAuth returns
            // false.
            if (!TradingControl.getInstance().isAccountNotNull() || !ActivityUtils.startFullAuth(activity)) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ContractSelection contractSelection = buildContractDetails(conidEx, secType);
                        char orderSide = action.charAt(0);

                        Intent intent = new Intent(activity, ComponentLocator.activityLocator().tradeActivityClass());
                        intent.putExtra("atws.contractdetails.data", contractSelection);
                        intent.putExtra("atws.act.contractdetails.orderSide", orderSide);
                        intent.putExtra("atws.act.contractdetails.orderOrigin", tradingSource);
                        intent.putExtra("atws.activity.transparent", true);
                        activity.startActivity(intent);
                        LogUtils.logMessage(String.format("WebDrivenSubscription.tradeContract: action '%s', conidEx '%s'", orderSide, conidEx));
                    }
                });
            }
        }
    }

    /**
     * Opens the contract details screen on the UI thread; nothing happens when no activity is
     * bound.
     */
    protected void openContractDetails(final String conidEx, final String secType) {
        final Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ContractSelection selection = buildContractDetails(conidEx, secType);

                    Intent intent = new Intent(activity, ComponentLocator.activityLocator().contractDetailsActivityClass());
                    intent.putExtra("atws.contractdetails.data", selection);
                    intent.putExtra("atws.activity.transparent", true);
                    activity.startActivity(intent);
                }
            });
        }
    }

    /**
     * Converts the ids to strings on the UI thread, logging and skipping any entry that fails,
     * then shows dialog 127 with the list in the bundle.
     */
    protected void addToWatchlist(final JSONArray conids) {
        final Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ArrayList<String> mWatchlistArrayList = new ArrayList<String>();
                    for (int i = 0; i < conids.length(); i++) {
                        try {
                            mWatchlistArrayList.add(conids.getString(i));
                        } catch (JSONException e) {
                            LogUtils.logError("WebAppComboSubscription.addToWatchlist", e);
                        }
                    }
                    Bundle add_wl_args = new Bundle();
                    add_wl_args.putStringArrayList("atws.activity.conidExchange", mWatchlistArrayList);

                    activity.showDialog(127, add_wl_args);
                }
            });
        }
    }

    /**
     * Only conidEx and secType are set; subclasses may override to fill in more.
     */
    protected ContractSelection buildContractDetails(String conidEx, String secType) {
        return new ContractSelection(conidEx, null, null, secType, null, null, null, null, null, null, null);
    }

    /**
     * T is inferred as RuntimeException at the call sites and the cast is erased, so a checked
     * exception passes through without being declared. Declaring a RuntimeException return lets
     * callers write throw, so the compiler treats that path as ending there.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
        throw (T)throwable;
    }
}
