/*
 * Drives the "columns.html" Web App page that picks the columns of one table layout. The fragment
 * must call setLayoutParams before the handshake, because createHandshaker builds its payload from
 * those values. processAction forwards only "BT" payloads. handleAction reacts to actions sent
 * from the page: a "selection" saves the chosen column ids as the layout's default columns and
 * then closes the host activity. downloadFiles and sendMessage only log their input.
 */
package atws.activity.columnchooser;

import android.widget.Toast;

import app.JsonHelper;
import app.LogUtils;
import app.net2.ClientRequest;
import app.net2.DownloadField;
import app.net2.DownloadPayload;
import app.net2.HandshakePayload;

import atws.activity.webdrv.WebDrivenConsumer;
import atws.activity.webdrv.WebDrivenSubscription;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.watchlistsync.WatchlistSyncHelper;
import atws.shared.app.ClientEnvironment;
import atws.shared.columns.WebAppColumn;
import atws.shared.lang.ResourceLookup;
import atws.shared.ui.table.LayoutType;
import atws.shared.ui.table.TableColumn;
import atws.ui.table.TableItemRegistry;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebAppColumnsChooserSubscription extends WebDrivenSubscription<WebAppColumnsChooserActivity> {
    /**
     * Set by setLayoutParams; the pair is passed to the handshake payload and to
     * saveSelectedColumns.
     */
    private String layoutId;
    private String layoutType;

    public void setLayoutParams(String layoutId, String layoutType) {
        this.layoutId = layoutId;
        this.layoutType = layoutType;
    }

    @Override
    protected String getSubscriptionKey() {
        return "columns.html";
    }

    @Override
    protected ClientRequest.MessageType getRequestCallback() {
        return ClientRequest.MessageType.COLUMN;
    }

    public WebAppColumnsChooserSubscription(BaseSubscription.SubscriptionKey key) {
        super(key, ReloadPolicy.ONLY_IF_NEEDED);
    }

    @Override
    protected HandshakePayload createHandshaker() {
        // Captures the layout fields as they are at handshake time.
        WebAppColumnsChooserHandshakePayload payload = new WebAppColumnsChooserHandshakePayload(layoutId, layoutType);
        if (LogUtils.isRecording()) {
            LogUtils.logMessage("WebAppColumnsChooserSubscription.handshakePayload: " + payload.toString());
        }
        return payload;
    }

    @Override
    protected DownloadPayload getSubscriptionInfo() {
        ArrayList<DownloadField> fields = new ArrayList<>();
        fields.add(createRequest());
        // Requests a single field, the one built by createRequest.
        return new DownloadPayload("1", fields, null);
    }

    /**
     * Returns the "BT" payload as a JSON string and null for any other type. A missing "P" or "T"
     * key throws JSONException, which is caught and logged, so the result is then null too.
     */
    @Override
    protected String processAction(JSONObject data) {
        String src = null;
        try {
            JSONObject payload = data.getJSONObject("P");
            String messageType = data.getString("T");
            if (LogUtils.isRecording()) {
                LogUtils.logMessage(String.format("WebAppColumnsChooserSubscription.preProcessReceivedData: %s)",
                        data));
            }
            // only "BT" messages pass their payload on; "HS" is dropped silently
            boolean handled = false;
            if (!LogUtils.equalsIgnoreEmpty(messageType, "BT")) {
                if (!LogUtils.matches(messageType, "HS")) {
                    LogUtils.logFailure(String.format("WebAppColumnsChooserSubscription.preProcessReceivedData: "+
                                    "unexpected message type=\"%s\", %s",
                            messageType, data));
                }
            } else {
                handled = true;
            }
            if(handled) {
                src = (payload != null)?payload.toString():null;
            }
        } catch (JSONException e) {
            LogUtils.logValue(e.getMessage(), true);
        }
        return src;
    }

    /**
     * Returns null after handling. For "selection", a non-empty "selected_columns" array under
     * "data" is saved. An absent or empty array is logged and, when a host exists, shown as a
     * failure toast. In both cases the host, if present, gets refreshState, which closes the
     * chooser. "beep" is ignored, "logEntry" logs its message, and any other non-empty action is
     * logged as ignored.
     */
    @Override
    protected String handleAction(JSONObject data, String action) throws JSONException {
        if (LogUtils.isRecording()) {
            LogUtils.logValue(String.format("WebAppColumnsChooserSubscription.preProcessCustomSentData: %s ",
                    data), true);
        }
        JSONObject dataJsonObj = JsonHelper.getObjectOrNull(data, "data");
        if (LogUtils.matches(action, "selection")) {
            WebAppColumnsChooserActivity activity = getHost();
            JSONArray selected_columns = dataJsonObj != null ? JsonHelper.getArrayOrNull(dataJsonObj, "selected_columns") : null;
            if (selected_columns != null && selected_columns.length() > 0) {
                saveSelectedColumns(layoutId, layoutType, selected_columns);
            } else {
                LogUtils.logFailure(String.format("WebAppColumnsChooserHandshakePayload.saveSelectedColumns failed: " +
                                "empty structure \"%s->%s\"-> %s",
                        layoutId, layoutType, data));
                // The host can be null, so the toast and the refresh are each guarded.
                if (activity != null) {
                    Toast.makeText(activity,
                            ResourceLookup.getString(R.string.FAILED_TO_SAVE_COLUMNS),
                            Toast.LENGTH_LONG).show();
                }
            }
            if (activity != null) {
                activity.refreshState();
            }
        } else if (!LogUtils.matches(action, "beep")) {
            if (action.equals("logEntry")) {
                LogUtils.logValue(dataJsonObj.getString("message"), true);
            } else if (!LogUtils.isEmpty(action)) {
                LogUtils.logFailure(String.format("WebAppColumnsChooserSubscription.preProcessCustomSentData:" +
                                " ignoring \"%s\"",
                        data));
            }
        }
        return null;
    }


    @Override
    protected void buildClientStarted(JSONObject data, JSONObject handlers) throws JSONException {
        super.buildClientStarted(data, handlers);
        String model = ClientEnvironment.getInstance().getDeviceModel();
        // The extra logger level is sent only when the environment is ready and the model starts
        // with one of these two prefixes.
        if(ClientEnvironment.isReady() && (model.startsWith("SM-G960") || model.startsWith("SM-G965"))) {
            setLoggerLevel();
        }
    }


    @Override
    public void downloadFiles(JSONArray fileList, WebDrivenConsumer consumer) {
        // Only logs the requested file list and consumer.
        LogUtils.logFailure(String.format("WebAppColumnsChooserSubscription.filesReceived: fileList=%s, consumer=%s)",
                fileList, consumer));
    }

    @Override
    protected void sendMessage(JSONObject data) {
        // Only logs the data.
        LogUtils.logFailure(String.format("WebAppColumnsChooserSubscription.replyToPrompt: data=%s)",
                data));
    }

    /**
     * Saves the column ids selected in the Web App as the default columns of the given layout.
     */
    public static void saveSelectedColumns(String layoutId, String layoutType, JSONArray selectedColumns) {
        // Each id becomes a WebAppColumn of the layout's type. An id that fails to read or build
        // is logged and skipped, so the list can be shorter than the array; for example, three ids
        // with one failure leave two columns.
        List<TableColumn> cols = new ArrayList<>();
        for (int i = 0; i < selectedColumns.length(); i++) {
            try {
                String columnId = selectedColumns.getString(i);
                cols.add(new WebAppColumn(columnId, LayoutType.forId(layoutType)));
            } catch (Exception e) {
                LogUtils.logException(e);
            }
        }
        LogUtils.logValue(String.format("WebAppColumnsChooserHandshakePayload.saveSelectedColumns: \"%s->%s\"-> %s",
                layoutId, layoutType, cols), true);
        // The watchlist storage is marked changed after the layout is updated, so the new columns
        // are stored with it.
        TableItemRegistry.getInstance().findLayout(layoutType, layoutId).setDefaultColumns(cols);
        WatchlistSyncHelper.getWatchlistStorage().markChanged();
    }

    /**
     * Sends {"action":"logger","data":{"logLevel":"S9"}} to the Web App through the consumer;
     * nothing is sent while there is no consumer.
     */
    private void setLoggerLevel() throws JSONException {
        JSONObject payloadObj = new JSONObject();
        JSONObject dataObj = new JSONObject();
        payloadObj.put("action", "logger");
        dataObj.put("logLevel", "S9");
        payloadObj.put("data", dataObj);
        WebDrivenConsumer consumer = getConsumer();
        if (consumer != null) {
            consumer.sendToWebApp(payloadObj.toString());
        }
    }

}
