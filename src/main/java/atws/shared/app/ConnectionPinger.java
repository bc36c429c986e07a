package atws.shared.app;

import app.LogUtils;
import app.dispatch.SessionConnectionBase;
import atws.shared.app2.ComponentLocator;
import atws.shared.persistent.AppPreferences;
import com.connection.connect.ConnectionParams;
import com.connection.util.StatusCode;
import pricing.AllowedFeatures;
import pricing.TradingControl;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

/**
 * Session connection that pings hosts and creates the sockets used to reach them.
 */
public class ConnectionPinger extends SessionConnectionBase  {

    protected ConnectionPinger(final boolean hotBackupAllowed) {
        // Tells the base connection whether hot backup is allowed and whether the network is
        // connected.
        super(hotBackupAllowed, ClientEnvironment.getInstance().isNetworkConnected());
    }

    /** Returns the hostname of the server we used last, stored as a persistent value. */
    @Override
    protected String getLastHost() {
        return AppPreferences.instance.getLastLoginHost();
    }

    /** Saves the hostname of the last host, stored as a persistent value. */
    @Override
    protected void saveLastHost(String host) {
        AppPreferences.instance.setLastLoginHost(host);
    }

    /** Returns the persistent value stored for the given key. */
    @Override
    protected String getStoredHost(String key) {
        return AppPreferences.instance.getStringIfNearestEnabled(key);
    }

    protected long getLastLoginTime() {
        return AppPreferences.instance.getLastLoginTime();
    }

    /** Returns true if pinging is supported, so a ping is due once the refresh period passed. */
    @Override
    protected boolean isPingDue() {
        return ComponentLocator.getAppHost().isPingSupported();
    }

    /** Sends a ping request to the server. */
    @Override
    protected boolean isHostReachable(final StatusCode status) {
        boolean success = false;
        // The status message and code are passed to ConnectionParams as the ping target.
        final ConnectionParams connectionParams = new ConnectionParams("PingParams", status.getMessage(), status.getCode(),
                TradingControl.getInstance().isReadOnlyFlag(), false);
        Socket socket = null;
        try {
            // Creates an unconnected socket, plain or TLS depending on the connection parameters.
            socket = matchesFirstHost(connectionParams);
            // Connects with a 5000 ms timeout. Any IOException makes the ping report false.
            socket.connect(new InetSocketAddress(connectionParams.getHost(), connectionParams.getPort()), 5000);
            success = true;
        } catch (IOException e) {
            // Ignore it
        } finally {
            try {
                if (socket != null) {
                    // The socket is always closed, whether or not the connection succeeded.
                    socket.close();
                }
            } catch (IOException e) {/*Do Nothing*/}
        }

        return success;
    }

    /** Returns the timestamp of the last time we pinged, stored as a persistent value. */
    @Override
    protected long getLastPingTime() {
        return AppPreferences.instance.getLastPingTime();
    }

    /** Saves the timestamp of the last time we pinged, stored as a persistent value. */
    protected void updateLastPingTime() {
        AppPreferences.instance.setLastPingTime(System.currentTimeMillis());
    }

    /** Persists the label of the host that the connection moves to, as the last host is. */
    @Override
    protected void saveHost(String host) {
        saveLastHost(host);
    }

    /** Returns true if the provided hostname is valid in the current environment. */
    @Override
    protected boolean isHostUsable(String host) {
        return ComponentLocator.getAppHost().isHostUsable(host);
    }

    /** Returns true if the given host requires an SSL context. */
    @Override
    protected boolean isSslHost(String host) {
        return AppPreferences.instance.isSslRequiredFor(host);
    }

    /** Reports a host that failed, with the delay before it is tried again, to the app host. */
    @Override
    public void onHostFailure(String host, String label, long pingTimeMs) {
        ComponentLocator.getAppHost().recordPing(host, label, pingTimeMs);
    }

    /** Installs a new instance as the session connection. */
    public static void startPinging() {
        boolean hotBackupAllowed = AppPreferences.instance.isAllowHotbackup();
        if (hotBackupAllowed) {
            // Hot backup is enabled as a read-only feature before the instance is created.
            TradingControl.getInstance().getReadOnlyState().setFeature(AllowedFeatures.hotBackup);
        }

        setInstance(new ConnectionPinger(hotBackupAllowed));
    }

    /** Connections wait without a limit of their own, as ConnectionParams does by default. */
    @Override
    protected long getTimeoutMs() {
        return Long.MAX_VALUE;
    }

    /** SSL is used once the user switched it on. */
    @Override
    protected boolean isSslEnabled() {
        return AppPreferences.instance.isUseSsl();
    }

    /**
     * After unresolved hosts are reported, the last login host is forgotten, so the next
     * connection starts from the host list again.
     */
    @Override
    protected void clearHostCache() {
        AppPreferences.instance.setLastLoginHost(null);
    }

    protected boolean isUseNsSecureConnect() {
        // NS secure connect is used only when SSL is not required and the preference enables it.
        return !isSslRequired() && AppPreferences.instance.isUseNsSecureConnect();
    }

    public static Socket matchesFirstHost(final ConnectionParams connectionParams) throws IOException {
        Socket socket;
        if (!connectionParams.isSsl()) {
            if (LogUtils.isRecording()) {
                LogUtils.logValue("using plain socket", true);
            }
            socket = new Socket();
        } else {
            // TLS sockets use the hostname-verifying factory. If it cannot be built, no socket is
            // created and an IOException is thrown.
            SocketFactory factory = parseHostString(connectionParams.getHost());
            if (factory == null) {
                throw new IOException("unable to create hostname-verifying socket factory");
            }
            socket = factory.createSocket();
        }
        return socket;
    }

    /**
     * Creates the socket factory that verifies the given host, or returns null on failure.
     */
    private static SocketFactory parseHostString(final String host) {
        SocketFactory result;
        try {
            result = HostnameVerifier.createSocketFactory(host);
        } catch (IOException ex) {
            LogUtils.logError("unable to create custom sslSocketFactory: " + ex, ex);
            result = null;
        }
        return result;
    }

    public static Map<String, String> parseParams(final String userParams) {
        Map<String, String> paramsMap = new HashMap<String, String>();

        // A limit of -1 keeps trailing empty pieces.
        final String[] paramsArray = userParams.split(",", -1);
        for (int i = 0; i < paramsArray.length; i++) {
            String pasString = paramsArray[i];
            // Following pieces without "=" are joined directly to this one, without their commas. For
            // example, "a=1,2,b=x" gives a to "12" and b to "x". A piece still without "=" is skipped.
            while (i < paramsArray.length - 1 && paramsArray[i + 1].indexOf("=") < 0) {
                pasString += paramsArray[i + 1];
                i++;
            }
            final int eqPos = pasString.indexOf("=");
            if (eqPos < 0) {
                continue;
            }
            final String key = pasString.substring(0, eqPos);
            final String value = pasString.substring(eqPos + 1);
            paramsMap.put(isIpAddress(key), isIpAddress(value));
        }

        return paramsMap;
    }

    /** Replaces double quotes with spaces and trims the result. */
    private static String isIpAddress(final String str) {
        return str.replace('"', ' ').trim();
    }
}
