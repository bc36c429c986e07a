/*
 * Reacts to connectivity-change broadcasts by pushing a network-available flag into the shared
 * SessionConnectionBase, and when the network counts as gone, disconnects the current trading
 * connection with a translated connection-lost message. Other broadcast actions are ignored.
 */
package atws.shared.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.LogUtils;
import app.dispatch.SessionConnectionBase;
import app.i18n.AppStrings;

import com.connection.connect.Connection;
import com.connection.util.BaseUtils;

import pricing.TradingControl;

public class NetworkStateReciever extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean connectionChanged = ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction());
        if (connectionChanged) {
            final boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

            // Coverage is true only when there is no ClientEnvironment or when it reports the
            // network connected.
            boolean hasCoverage = ClientEnvironment.getInstance() == null || ClientEnvironment.getInstance().isNetworkConnected();
            // The NetworkInfo feeds only the log line; it does not change the computed connected
            // value.
            NetworkInfo info = BaseUtils.getNetworkInfo(context);
            if (info != null) {
                final boolean isConnected = info.isConnected();
                final NetworkInfo.State state = info.getState();

                LogUtils.logValue(
                        "ConnectionStateChanged Network=" + info.getTypeName() + ":" + info.getSubtypeName() +
                                ";state=" + state + ";noConnectivity=" + noConnectivity +
                                "; isConnected=" + isConnected +
                                "; hasCoverage=" + hasCoverage, true);
            }

            // Both sources must agree: if the broadcast reports connectivity but ClientEnvironment
            // says the network is down, connected is false and the trading connection is dropped.
            final boolean connected = !noConnectivity && hasCoverage;
            SessionConnectionBase.getInstance().setNetworkAvailable(connected);
            if (!connected) {
                // There may be no trading connection yet, in which case only the availability flag
                // changes.
                Connection conn = TradingControl.getInstance().getConnection();
                if (conn != null) {
                    conn.disconnectWithMessage(AppStrings.translate(AppStrings.CONNECTION_LOST));
                }
            }
        }
    }
}
