package atws.shared.persistent;

import app.LogUtils;

import com.connection.auth2.LoadedTokenData;

/**
 * Storage of the read-only access token; a stored token can be marked to be removed
 * instead of being deleted right away.
 */
public class ReadOnlyTokenStorage extends TokenStorage {
    ReadOnlyTokenStorage(String inFallbackKey, Runnable callback) {
        super(inFallbackKey, callback);
    }

    // clears the read-only login settings and marks a stored token to be removed
    public void onChanged() {
        AppPreferences.INSTANCE.setRoUname(null);
        AppPreferences.INSTANCE.setEnableReadOnlyLogin(false);

        // if stored - set flag to be removed
        boolean removed = super.hasUsableToken();

        // A token is marked rather than deleted so that restoreTokenData can bring it back; if
        // saving the marked copy fails, the token is cleared outright.
        if (removed) {
            LoadedTokenData origData = super.getToken();
            LoadedTokenData newData = LoadedTokenData.withFlag(origData);
            try {
                saveToken(newData);
                LogUtils.logValue("Permanent cleared: marked to be removed " + newData, true);
            } catch (Exception e) {
                LogUtils.logError(String.format("SharedPersistentStorage.clearReadOnlyAccessKey: failed to mark for removing %s, clearing PST storage", origData), e);
                super.clearToken();
                LogUtils.logValue("Permanent cleared:" + removed, true);
            }
        }
    }

    public void clearMarkedForRemoving() {
        if (isMarkedForRemoving()) {
            LoadedTokenData ro = super.getToken();
            super.clearTokenData(ro);
            LogUtils.logValue("PstTokenStorage.clearMarkedForRemoving: " + ro, true);
        }
    }

    /**
     * A flagged token stays stored but is hidden by getToken and hasUsableToken below, which
     * filter out any token whose isMarkedForRemove is true.
     */
    public boolean isMarkedForRemoving() {
        LoadedTokenData tokenData = super.getToken();
        return tokenData != null && tokenData.isMarkedForRemove();
    }

    @Override
    public boolean hasUsableToken() {
        return super.hasUsableToken() && !super.getToken().isMarkedForRemove();
    }

    @Override
    public LoadedTokenData getToken() {
        LoadedTokenData tokenData = super.getToken();
        return (tokenData == null || tokenData.isMarkedForRemove()) ? null : tokenData;
    }

    @Override
    public void clearToken() {
        // The base getToken is used so that a flagged token is cleared as well; the override would
        // return null for it.
        clearTokenData(super.getToken());
    }

    /**
     * Toggles the flag on the stored token and saves it again. Returns null if the toggle or the
     * save throws, and then the read-only user name is left unchanged.
     */
    public LoadedTokenData restoreTokenData() {
        LoadedTokenData origData = super.getToken();
        LoadedTokenData newData = null;
        try {
            newData = LoadedTokenData.withToggledFlag(origData);
            saveToken(newData);
            AppPreferences.INSTANCE.setRoUname(newData.getToken()); // re-enable read-only access
            LogUtils.logValue("PstTokenStorage.restoreTokenData:" + newData, true);
        } catch (Exception e) {
            LogUtils.logError(String.format("Failed to restore \"%s\"", origData), e);
        }
        return newData;
    }
}
