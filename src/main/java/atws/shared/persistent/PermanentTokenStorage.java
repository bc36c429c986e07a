package atws.shared.persistent;

import com.connection.auth2.LoadedTokenData;

/**
 * Storage of the permanent (read-only access) token: the read-only token storage, whose token is
 * marked for removing when Express Login is turned off and restored when it is turned on again.
 */
public class PermanentTokenStorage extends ReadOnlyTokenStorage {

    PermanentTokenStorage(String prefix, Runnable onChange) {
        super(prefix, onChange);
    }

    /** True when a token is stored for some account. */
    public boolean hasAccounts() {
        String value = getTokenValue();
        return value != null && value.length() > 0;
    }

    /** The stored token; one marked for removing is restored first. */
    public LoadedTokenData getActiveToken() {
        return isMarkedForRemoving() ? restoreTokenData() : getToken();
    }
}
