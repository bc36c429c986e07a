package atws.activity.ibkey.challenge;

import android.content.Intent;
import android.os.Bundle;

import atws.activity.ibkey.IbKeyBaseActivity;
import atws.activity.ibkey.IbKeyFragmentController;

/**
 * IB Key authentication screen. What it authenticates comes from the intent: a login challenge
 * (with the server's verifier), a seamless authentication URL from a notification, or the PIN
 * for contact us.
 */
public class IbKeyChallengeActivity extends IbKeyBaseActivity {

    static final String CHALLENGE = "atws.auth.challenge";
    static final String VERIFIER = "atws.auth.verifier";
    static final String MULTIPLE_SECOND_FACTOR = "atws.auth.multiplesecondfactor";
    static final String READ_ONLY_LOGIN = "atws.form.login.ro";
    static final String CONTACT_US_PIN = "atws.auth.contact.us.pin";
    static final String SEAMLESS_AUTH_URL = "atws.auth.seamless.auth_url";
    static final String SEAMLESS_NOTIFICATION_TIME = "atws.auth.seamless.notification_time";

    @Override
    protected IbKeyFragmentController createController(Bundle savedInstanceState, IbKeyBaseActivity activity, int containerId) {
        return new IbKeyChallengeController(savedInstanceState, activity, containerId, createParams(getIntent()));
    }

    /**
     * A seamless authentication can arrive from a notification while no trading session runs.
     */
    @Override
    protected boolean isStandalone() {
        return getIntent().hasExtra(SEAMLESS_AUTH_URL);
    }

    @Override
    protected boolean isBackEnabled() {
        return true;
    }

    static IbKeyChallengeParams createParams(Intent intent) {
        return new IbKeyChallengeParams(intent.getStringExtra(CHALLENGE))
                .setSecondaryChallenge(intent.getStringExtra(VERIFIER))
                .setPinMode(intent.getBooleanExtra(MULTIPLE_SECOND_FACTOR, false))
                .setIgnoreSeamless(intent.getBooleanExtra(READ_ONLY_LOGIN, false))
                .setSeamlessUrl(intent.getStringExtra(SEAMLESS_AUTH_URL))
                .setSeamlessArrivalTime(intent.getLongExtra(SEAMLESS_NOTIFICATION_TIME, 0L))
                .setContactUs(intent.getBooleanExtra(CONTACT_US_PIN, false));
    }
}
