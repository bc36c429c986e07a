/*
 * Finds out whether the connection host supports SSL and stores that result per host address.
 * checkSsl takes the address from the PROD connection params, or from a looked-up alternative host
 * while keeping the primary port. It then either returns early on a fresh cached record or asks
 * the dispatch-layer checker and handles the answer asynchronously. A result is stored through
 * onSslStatus and the returned config map, then onSslCheckDone and the caller's onDone run.
 * callbackPending, cleared at each check and settable from outside, stops onDone in the async
 * callbacks.
 */
package atws.shared.app;

import app.LogUtils;
import atws.shared.app2.ComponentLocator;
import atws.shared.persistent.AppPreferences;
import atws.shared.persistent.PersistentStorage;
import atws.shared.persistent.PersistentStorageImpl;
import atws.shared.persistent.SslStatusStorage;
import com.connection.connect.ConnectionParams;
import com.connection.connect.ProductType;
import com.connection.util.StatusCode;
import app.dispatch.SessionConnectionBase;
import java.util.Map;
import pricing.TradingControl;

/**
 * checks and store conman SSL status
 */
public class MiscUrlsChecker {
    /**
     * Static, so all requests share it; each checkSsl resets it to false before starting.
     */
    private static boolean callbackPending;

    /** Callback used to notify that SSL status determined. */
    public static Runnable onSslCheckDone;

    /**
     * Makes a call to check the conman SSL status
     * @param anotherHostPort - if not empty will be used instead of primary.
     * @param ignoreCached should we ignore cache even if we have valid cached record
     * @param onDone optional callback to call when done
     */
    public static void checkSsl(String anotherHostPort, final boolean ignoreCached, final Runnable onDone) {
        logMessage("checkConmanSSL() anotherHostPort=" + anotherHostPort);

        callbackPending = false;

        final ProductType prodType = ProductType.PROD;
        ConnectionParams cp = ComponentLocator.getAppHost().getConnectionParams(prodType);
        LogUtils.logRecord(" lookupConnectionParams=" + cp);
        if (LogUtils.isNotEmpty(anotherHostPort)) {
            StatusCode status = SessionConnectionBase.lookupHost(anotherHostPort);
            // The address comes from the lookup status message, the port from the primary params,
            // and the read-only flag from TradingControl.
            cp = new ConnectionParams(null, status.getMessage(), cp.getPort(), TradingControl.getInstance().isReadOnlyFlag(), false);
            LogUtils.logRecord("  lookupConnectionParams'=" + cp);
        }
        final String address = cp.getAddress();

        logStatus("CHECK " + address);

        SslStatusStorage.HostSslStatus storedUser = getPersistentStore().findUser(address);
        final Map<String, String> storedCfgMap = getPersistentStore().getAll();

        // The cache is used only when not ignored and the stored config map is non-empty;
        // otherwise the network check always runs.
        if (!ignoreCached && storedCfgMap != null && storedCfgMap.size() > 0) {
            // if user stored less than 7 days ago, don't try again
            if (storedUser != null && System.currentTimeMillis() - storedUser.getTimestamp() < (7 * 24 * 60 * 60 * 1000L)) {
                logMessage("MiscUrl check omitted");
                runCallback(onDone);
                return;
            } else if (address.startsWith("10.0.2.2")) {
                // local development address
                logMessage("MiscUrl check omitted for local dev");
                runCallback(onDone);
                return;
            }
        }

        app.dispatch.MiscUrlsChecker.ResultCallback resultCallback = new app.dispatch.MiscUrlsChecker.ResultCallback() {
            @Override
            public void onResult(Map valueMap) {
                Map<String, String> cfgMap = valueMap;

                String ssl = cfgMap.get("ssl");
                // Only the string "1" means ON. A missing or any other value gives OFF, so this
                // path never yields UNKNOWN.
                SslStatus status = SslStatus.fromBoolean("1".equals(ssl) ? true : false);
                logMessage("SSL status:" + status + " :" + cfgMap);

                onSslStatus(address, status);

                getPersistentStore().putAll(cfgMap);

                // This global listener runs on each successful result, before onDone, but not on
                // onFailure.
                if (MiscUrlsChecker.onSslCheckDone != null) {
                    MiscUrlsChecker.onSslCheckDone.run();
                }

                if (!callbackPending) {
                    runCallback(onDone);
                }
            }

            @Override
            public void onFailure() {
                // A failure stores nothing; it only logs the status and may run onDone.
                logStatus("DONE " + address);

                if (!callbackPending) {
                    runCallback(onDone);
                }
            }
        };

        try {
            app.dispatch.MiscUrlsChecker.getInstance().checkSslStatus(cp, resultCallback);
        } catch (Exception e) {
            logError("Exception during MiscUrl check", e);
            runCallback(onDone);
        }
    }

    protected static void runCallback(Runnable onDone) {
        if (onDone != null) {
            onDone.run();
        }
    }

    private static void logMessage(String msg) {
        LogUtils.logValue("AMiscUrls: " + msg, true);
    }

    private static void logError(String msg, Exception e) {
        LogUtils.logError("AMiscUrls: " + msg, e);
    }

    public static void logStatus(String message) {
        StringBuilder builder = new StringBuilder("Conman SSL:\n");
        if (LogUtils.isNotEmpty(message)) {
            builder.append("AMiscUrls: ").append(message).append("\n");
        }
        builder.append("AMiscUrls: ").append("Conman SSL:").append(getPersistentStore().getLastUser()).append("\n");
        builder.append("AMiscUrls: ").append("Non SSL Accepted:").append(getSettings().isNonSslConnectionAcceptedByUser()).append("\n");

        LogUtils.logValue(builder.toString(), true);
    }

    private static AppPreferences getSettings() {
        return AppPreferences.instance;
    }

    private static PersistentStorage getPersistentStore() {
        return PersistentStorageImpl.getInstance();
    }

    public static void onSslStatus(String host, SslStatus status) {
        // isOn treats UNKNOWN like ON, so both withdraw the user's acceptance of non-SSL before
        // the host record is stored with the current time, which the 7-day cache check reads
        // later.
        if (status.isOn()) {
            getSettings().setNonSslConnectionAcceptedByUser(false);
        }
        getPersistentStore().addUser(System.currentTimeMillis(), host, status);

        logStatus("ON STATUS " + host + ", status=" + status);
    }

    public static void setCallbackPending(boolean callbackPending) {
        MiscUrlsChecker.callbackPending = callbackPending;
    }

    /**
     * Conman SSL status
     */
    public static class SslStatus {
        public static final SslStatus ON = new SslStatus("ON");
        public static final SslStatus OFF = new SslStatus("OFF");
        public static final SslStatus UNKNOWN = new SslStatus("UNKNOWN");

        private final String label;

        SslStatus(String label) {
            this.label = label;
        }

        @Override
        public final String toString() {
            return label;
        }

        static SslStatus fromBoolean(Boolean b) {
            return b == null ? UNKNOWN : (b ? ON : OFF);
        }

        public boolean isOn() {
            // UNKNOWN counts as on, the same as ON.
            return this == ON || this == UNKNOWN;
        }

        public static SslStatus fromString(String string) {
            // Exact label match; null or any other string maps to UNKNOWN.
            return ON.label.equals(string) ? ON : OFF.label.equals(string) ? OFF : UNKNOWN;
        }
    }
}
