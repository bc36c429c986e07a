package atws.shared.auth.token;

/**
 * Callback used to notify a subscriber of the authentication outcome.
 */
public interface AuthCallback {

    /**
     * FingerprintAuthManager passes allowFallback true when no auth method is available.
     */
    void showAuthError(String msg, long userId, boolean allowFallback);

    void onAuthFallback(long userId);

    void onAuthSuccess(long userId);

    long getUserId();
}
