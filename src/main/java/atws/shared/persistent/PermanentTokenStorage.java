package atws.shared.persistent;

import com.connection.auth2.LoadedTokenData;

/**
 * Storage of the permanent (read-only access) token. A token can be marked for removing: it then
 * stays empty and is dropped for good on the next load.
 */
public class PermanentTokenStorage extends TokenStorage {

    private boolean markedForRemoving;

    PermanentTokenStorage(String prefix, Runnable onChange) {
        super(prefix, onChange);
    }

    /**
     * Marks the stored token for removing and clears its data, which writes the storage back.
     */
    public void onChanged() {
        clearToken();
        markedForRemoving = true;
    }

    public boolean isMarkedForRemoving() {
        return markedForRemoving;
    }

    /**
     * Drops a stored token that holds no data any more (a cleared token) and resets the mark.
     */
    public void clearMarkedForRemoving() {
        LoadedTokenData token = getToken();
        if (token != null && token.getTokenType().isEmpty()) {
            getItems().clear();
        }
        markedForRemoving = false;
    }

    /** True when a token is stored for some account. */
    public boolean hasAccounts() {
        return getToken() != null && getTokenValue() != null && getTokenValue().length() > 0;
    }

    /** The stored token while it is usable and not marked for removing. */
    public LoadedTokenData getActiveToken() {
        return !markedForRemoving && hasUsableToken() ? getToken() : null;
    }

    @Override
    public void saveToken(LoadedTokenData token) {
        markedForRemoving = false;
        super.saveToken(token);
    }
}
