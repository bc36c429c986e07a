package atws.activity.ibkey.challenge;

import android.support.v4.app.FragmentManager;

import atws.shared.auth.token.AuthCallback;
import atws.shared.auth.token.FingerprintAuthManager;

/**
 * The authentication screen in its own task (launched single instance), for requests that come
 * from outside the app's screens such as pushes.
 */
public class IbKeyChallengeActivitySingleInstance extends IbKeyChallengeActivity {

    /**
     * Fingerprint authentication of IB Key screens: the fingerprint unlocks the stored IB Key PIN.
     * Without a usable fingerprint the IB Key PIN is entered on the screen, so the callback gets a
     * fallback instead of the device PIN dialog.
     */
    public static class ChallengeFingerprintAuthManager extends FingerprintAuthManager {
        private final AuthCallback callback;

        public ChallengeFingerprintAuthManager(FragmentManager fragmentManager, AuthCallback callback) {
            super(fragmentManager, callback);
            this.callback = callback;
        }

        @Override
        public void showPinAuthDialog() {
            callback.onAuthFallback(callback.getUserId());
        }
    }
}
