/*
 * Sends and registers for one action, atws.ibkey.REPORTING_ACTION, through LocalBroadcastManager,
 * so only receivers registered inside this app process get it.
 */
package atws.ibkey;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Base receiver for IbKey reporting broadcasts sent through the local broadcast manager.
 */
public abstract class IbKeyReportingBroadcastReceiver extends BroadcastReceiver {

    public static void sendReportingBroadcast(final Context context) {
        // The intent carries no extras; the broadcast itself is the signal.
        final Intent intent = new Intent("atws.ibkey.REPORTING_ACTION");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void registerReportingReceiver(final Context context, final BroadcastReceiver receiver) {
        final IntentFilter intentFilter = new IntentFilter("atws.ibkey.REPORTING_ACTION");
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, intentFilter);
    }
}
