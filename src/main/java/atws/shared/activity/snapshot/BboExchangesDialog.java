/*
 * Builds the dialog from a Bundle carrying an exchange key and a value key. It lists each BBO
 * exchange entry whose symbol occurs in the value key. The static show method checks that
 * TradingControl has data and a value key is present. If so, it asks the activity to show managed
 * dialog 123 with both keys; otherwise it shows a toast. The constructor repeats those checks
 * against the Bundle, and cancel removes the managed dialog from the activity.
 */
package atws.shared.activity.snapshot;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import app.LogUtils;

import atws.shared.AppResources;
import atws.shared.app.SafeAlertDialog;
import atws.shared.lang.ResourceLookup;
import atws.shared.util.ViewUtils;

import pricing.TradingControl;

import java.util.Map;

/**
 * This class is responsible for showing dialog with BBO exchanges values
 * for choosed snapshot value
 */
public class BboExchangesDialog extends SafeAlertDialog {
    /**
     * Resolved once when the class loads, not per call.
     */
    private final static String unavailableMessage = ResourceLookup.getString(AppResources.StringRes.CANNOT_SHOW_BBO_EXCHANGES_DIALOG);

    private final Activity activity;
    private final String exchangeKey;

    public BboExchangesDialog(Activity activity, Bundle args) {
        // Picks the dark or light non-dimming dialog style to match the current theme.
        super(activity, ViewUtils.isDarkTheme() ?
                AppResources.StyleIds.AppCompatIconDialogDarkNoneDimming :
                AppResources.StyleIds.AppCompatIconDialogNoneDimming);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.activity = activity;
        View content = getLayoutInflater().inflate(AppResources.LayoutIds.bbo_exchange_dialog, null);
        setView(content);

        String pExchangeKey = args != null ? args.getString("bbo_exchange_key") : null;
        exchangeKey = pExchangeKey;
        String key = args != null ? args.getString("value_key") : null;
        // Exchange data is requested only for a non-empty exchange key; otherwise the map stays
        // null and the dialog bails out below.
        Map<String, String> symbolsMap = LogUtils.isNotEmpty(pExchangeKey) ? TradingControl.getInstance().getBboExchanges(pExchangeKey) : null;
        if (LogUtils.isEmpty(key) || symbolsMap == null || symbolsMap.isEmpty()) {
            // The log names a missing exchange key; a missing value key or empty data is reported
            // as no BBO data.
            LogUtils.logFailure(String.format("BBOExchangesDialog: forcing to close since %s ",
                    LogUtils.isEmpty(pExchangeKey) ? "no 'bbo_exchange_key' value" : " no BBO data"));
            // Returning right after cancel leaves the text and the OK button unset.
            cancel();
            return;
        }

        StringBuilder strBldr = new StringBuilder();
        // Keeps entries whose symbol is a substring of the value key and writes them as
        // value(symbol) joined by commas. Example: value key ABC and entries A to X, B to Y, Q to
        // Z give X(A), Y(B), in the map's iteration order.
        for (Map.Entry<String, String> entry : symbolsMap.entrySet()) {
            String symb = entry.getKey();
            if (!key.contains(symb)) {
                continue;
            }
            if (strBldr.length() > 0) {
                strBldr.append(", ");
            }
            strBldr.append(entry.getValue().toString())
                    .append("(")
                    .append(symb)
                    .append(")");
        }
        TextView tv = (TextView) findViewById(AppResources.ViewIds.bbo_exchanges_text);
        tv.setText(strBldr.toString());
        setButton(DialogInterface.BUTTON_POSITIVE, ResourceLookup.getString(AppResources.StringRes.OK), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                cancel();
            }
        });
    }

    /**
     * Removing the managed dialog dismisses it and discards the activity's stored instance, so the
     * next show builds a new dialog with fresh arguments.
     */
    @Override
    public void cancel() {
        // 123 is the id under which the activity manages this dialog
        activity.removeDialog(123);
    }

    /**
     * Show dialog with map <exchange->BBO-values>
     */
    public static void show(Activity activity, String pExchangeKey, String valueKey) {
        if (activity == null) {
            LogUtils.logFailure("No activity to show BBO Exchanges dialog");
            return;
        }

        // Checked here too so that missing data produces a toast instead of a dialog that would
        // close itself at once.
        Map<String, String> symbolsMap = TradingControl.getInstance().getBboExchanges(pExchangeKey);
        if (LogUtils.isEmpty(valueKey) || symbolsMap == null || symbolsMap.isEmpty()) {
            Toast.makeText(activity, unavailableMessage, Toast.LENGTH_LONG).show();
        } else {
            Bundle args = new Bundle();
            args.putString("bbo_exchange_key", pExchangeKey);
            args.putString("value_key", valueKey);

            // The arguments reach the activity's dialog callbacks under the same managed id that
            // cancel removes.
            activity.showDialog(123, args);
        }
    }

    public static BboExchangesDialog create(Activity activity, Bundle args) {
        return new BboExchangesDialog(activity, args);
    }
}
