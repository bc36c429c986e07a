package atws.shared.auth.token;

/**
 * Settings of the running token (TST) authentication: the callback that receives its outcome.
 */
public class TokenAuthSettings {

    private AuthCallback authCallback;

    public AuthCallback getAuthCallback() {
        return authCallback;
    }

    public void setAuthCallback(AuthCallback authCallback) {
        this.authCallback = authCallback;
    }
}
