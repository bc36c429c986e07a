package atws.shared.app;

import app.LogUtils;
import app.login.LoginCredentials;

/** Trust state of a host. */
public class TrustedHost {

    /**
     * The stored state starts as UNKNOWN.
     */
    public enum TrustState {
        NEW, EXISTING, REQUESTED, UNKNOWN
    }

    private volatile TrustState trustState = TrustState.UNKNOWN;

    private final LoginCredentials host;

    /** Creates this object belonging to the provided host. */
    public TrustedHost(LoginCredentials host) {
        this.host = host;
    }

    /**
     * Sets the TrustState for this host
     */
    public void setTrustState(TrustState trustState) {
        this.trustState = trustState;
    }

    /**
     * Get the TrustState for this host
     */
    public TrustState getTrustState() {
        return trustState;
    }

    /**
     * Checks that provided object belongs to the same host as provided object.
     */
    boolean sameHostAs(TrustedHost trustedHost) {
        // Two entries belong to the same host when their login values match.
        return matchesHost(trustedHost.host.getLogin());
    }

    /**
     * Checks that the given host is equal to host propoerty of this bean.
     */
    public boolean matchesHost(String hostUrl) {
        return LogUtils.equalsIgnoreEmpty(hostUrl, host.getLogin());
    }

}
