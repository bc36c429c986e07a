/*
 * Carries what a login request needs (a token list, a fragment manager, a silent flag and two
 * texts) until a subclass's dispatch receives UserCredentials built from it. The texts are held
 * only in their encryptValue form and are decrypted in sendRequest. The copy constructor shares
 * the origin's token list and fragment manager references instead of duplicating them.
 */
package atws.shared.auth.token;

import android.support.v4.app.FragmentManager;

import app.login.UserCredentials;

import com.connection.auth2.LoadedTokenDataList;

public abstract class TokenRequest {
    private final LoadedTokenDataList tokenStore;
    private final FragmentManager fragmentManager;
    private boolean silent;
    private String primaryText;
    private String secondaryText;

    public void setPrimaryText(String primaryText) {
        this.primaryText = UserCredentials.encryptValue(primaryText);
    }

    public void setSecondaryText(String secondaryText) {
        this.secondaryText = UserCredentials.encryptValue(secondaryText);
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    public FragmentManager getFragmentManager() {
        return fragmentManager;
    }

    public LoadedTokenDataList getTokenStore() {
        return tokenStore;
    }

    protected TokenRequest(TokenRequest origin) {
        this.tokenStore = origin.getTokenStore();
        this.fragmentManager = origin.getFragmentManager();
        this.silent = origin.silent;
        this.primaryText = origin.primaryText;
        this.secondaryText = origin.secondaryText;
    }

    protected TokenRequest(LoadedTokenDataList tokenStore, FragmentManager fm) {
        // A null token list becomes an empty one, so getTokenStore never returns null.
        this.tokenStore = tokenStore == null ? new LoadedTokenDataList() : tokenStore;
        this.fragmentManager = fm;
    }

    /**
     * The selected tokens are copied into a new list. The credentials take the secondary text
     * before the primary one.
     */
    public void sendRequest(LoadedTokenDataList selected) {
        LoadedTokenDataList res = new LoadedTokenDataList(selected);
        UserCredentials credentials = new UserCredentials(
                UserCredentials.decryptValue(secondaryText),
                UserCredentials.decryptValue(primaryText), res, silent);
        dispatch(credentials);
    }

    /**
     * Sends the shared NULL_CREDENTIALS instead of anything built from this request's fields.
     */
    public void sendDefault() {
        dispatch(UserCredentials.NULL_CREDENTIALS);
    }

    public abstract void dispatch(UserCredentials credentials);

    /**
     * Base for requests with an empty token list and no fragment manager.
     */
    public static abstract class DefaultTokenRequest extends TokenRequest {
        protected DefaultTokenRequest() {
            super(null, null);
        }
    }
}
