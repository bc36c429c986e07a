/*
 * Handles the reply to a "set_preset" save by decoding the message's JSON payload and choosing a
 * toast, which showToast posts to the UI thread. A set_preset reply shows the server's disclaimer
 * for a long time if present, else the presets-saved text briefly. A reply with an empty action
 * shows its disclaimer for a long time, and any other action is only logged. Plain-text replies
 * and JSON parse errors are logged and shown as toasts too.
 */
package atws.shared.activity.orderentry;

import android.content.Context;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import app.LogUtils;
import app.handlers.AbstractFixHandler;
import atws.shared.AppResources;
import atws.shared.app2.ComponentLocator;
import atws.shared.lang.ResourceLookup;
import atws.shared.util.ViewUtils;
import messages.MessageProxy;
import messages.core.FixTags;

/**
 * {@link AbstractFixHandler} command that parses the preset "save" message response.
 */
public class PriceCapSavePresetCommand extends AbstractFixHandler {
    @Override
    protected void handleMessage(final MessageProxy message) {
        final String responseRaw = FixTags.jsonPayload.decode(message.getFields());
        try {
            final JSONObject response = new JSONObject(responseRaw);

            final String action = response.optString("action");
            // A set_preset reply counts as success even without a data object.
            if (LogUtils.equalsSafe(action, "set_preset")) {
                final JSONObject data = response.optJSONObject("data");
                if (data != null) {
                    final String disclaimer = data.optString("disclaimer");
                    // Example: {"action":"set_preset","data":{"disclaimer":""}} has no disclaimer,
                    // so the short presets-saved toast appears.
                    final boolean hasDisclaimer = LogUtils.isNotEmpty(disclaimer);

                    final String msg = hasDisclaimer
                                    ? disclaimer
                                    : ResourceLookup.getString(AppResources.StringRes.PRESETS_SAVED);

                    final int duration = hasDisclaimer
                                    ? Toast.LENGTH_LONG
                                    : Toast.LENGTH_SHORT;

                    showToast(msg, duration);
                } else {
                    showToast(ResourceLookup.getString(AppResources.StringRes.PRESETS_SAVED), Toast.LENGTH_SHORT);
                }
            } else if (LogUtils.isEmpty(action)) {
                // getJSONObject and getString throw when data or its disclaimer is missing,
                // sending such a reply to the catch block's short unknown-error toast instead.
                final JSONObject data = response.getJSONObject("data");
                final String disclaimer = (data != null) ? data.getString("disclaimer") : null;
                LogUtils.logFailure("PriceCapSavePresetCommand: Server could not process JSON string");

                // The server's disclaimer is shown; without one, the unknown-error text.
                boolean isEmpty = LogUtils.isEmpty(disclaimer);
                String msg = isEmpty
                                ? ResourceLookup.getString(AppResources.StringRes.UNKNOWN_ERROR)
                                : disclaimer;

                final int duration = Toast.LENGTH_LONG;
                showToast(msg, duration);
            } else {
                LogUtils.logFailure("PriceCapSavePresetCommand: malformed server response. Invalid action: " + action);
            }
        } catch (JSONException e) {
            LogUtils.logError("Error processing MidPrice save preset response json: " + e.getMessage(), e);
            // A parse failure still gives the user a short unknown-error toast instead of silence.
            showToast(ResourceLookup.getString(AppResources.StringRes.UNKNOWN_ERROR), Toast.LENGTH_SHORT);
        }
    }

    @Override
    protected void handleText(String str) {
        // The raw text is both logged and shown as a long toast.
        LogUtils.logFailure(str);
        showToast(str, Toast.LENGTH_LONG);
    }

    /**
     * Posting to the UI thread lets every handler above call this from whatever thread delivered
     * the reply.
     */
    private static void showToast(final String msg, final int duration) {
        ViewUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final Context context = ComponentLocator.getAppSettings().getContext();
                Toast.makeText(context, msg, duration).show();
            }
        });
    }
}
