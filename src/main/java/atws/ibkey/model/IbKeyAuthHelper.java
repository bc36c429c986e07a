package atws.ibkey.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import atws.shared.app2.ComponentLocator;

/**
 * Starts the IB Key screens of the login: the authentication (challenge) screen for a second
 * factor request, or the landing screen that offers the ways to go on.
 */
public final class IbKeyAuthHelper {

    private IbKeyAuthHelper() {
    }

    /**
     * Intent of the authentication screen for the login's challenge token; the device (the
     * server's verifier) and whether several tokens were offered go with it. Null when the
     * screen's package cannot be reached.
     */
    public static Intent createAuthIntent(String token, boolean multipleTokens, String device, boolean readOnlyLogin, Context context) {
        return IbKeyModelManager.createChallengeIntent(token, multipleTokens, device, readOnlyLogin, context);
    }

    public static void showLanding(Activity activity) {
        activity.startActivity(new Intent(activity, ComponentLocator.getScreenRouter().getIbKeyLandingClass()));
    }
}
