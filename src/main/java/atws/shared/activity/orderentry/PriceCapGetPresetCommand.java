package atws.shared.activity.orderentry;

import android.content.Context;
import android.widget.Toast;

import app.LogUtils;
import app.handlers.AbstractFixHandler;
import atws.shared.app2.ComponentLocator;
import atws.shared.util.ResultCallback;
import messages.MessageProxy;

/**
 * Command that parses the preset "get" message response.
 */
public class PriceCapGetPresetCommand extends AbstractFixHandler {
    /**
     * ResultCallback called when preset is loaded
     */
    private ResultCallback<PriceCapPreset> callback;

    /**
     * Constructor
     *
     * @param callback ResultCallback called when preset is loaded
     */
    public PriceCapGetPresetCommand(ResultCallback<PriceCapPreset> callback) {
        this.callback = callback;
    }

    /**
     * Handle get preset response.
     */
    @Override
    protected void handleMessage(final MessageProxy message) {
        // fromResponse returns null when the response cannot be parsed or carries an unexpected
        // action, so the callback must accept a null preset.
        final PriceCapPreset preset = PriceCapPreset.fromResponse(message);
        callback.onResult(preset);
    }

    @Override
    protected void handleText(String str) {
        // The server text is logged, shown to the user and then forwarded to the callback, so both
        // the user and the caller learn of the failure.
        LogUtils.logFailure("PriceCapGetPresetRequest failed: " + str);

        final Context c = ComponentLocator.getAppSettings().getContext();
        Toast.makeText(c, str, Toast.LENGTH_LONG).show();

        callback.onMessage(str);
    }
}
