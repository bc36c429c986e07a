/*
 * Coordinates a second-factor authenticator for login. checkMergeStatus decides whether the in-app
 * key component or a separate app answers the challenge. startSdsa launches the separate app
 * through a VIEW intent on the ibtwsdsa scheme and starts a background-disconnect watcher.
 * processSdsaResponse2 decodes the URL-safe Base64 JSON the app sends back into either a
 * change-device click or a passcode for an SdsaCallback. A preference counter, timestamp and
 * eligibility flag decide whether a promotion for the authenticator may show;
 * onPaidUserAuthStarted sets that eligibility before the show checks read it.
 */
package atws.shared.auth;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;

import app.LogUtils;
import app.ThrottledLogger;

import atws.ibkey.model.BaseIbKeyModel;
import atws.ibkey.model.IbKeyModelManager;
import atws.shared.app2.ComponentLocator;
import atws.shared.lang.ResourceLookup;
import atws.shared.persistent.AppPreferences;
import atws.shared.AppResources.StringRes;
import atws.shared.util.ViewUtils;

import com.connection.auth2.AuthHandler;
import com.connection.auth2.TextToken;
import com.connection.auth2.TwoFactorAuthMethod;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pricing.TradingControl;

import org.json.JSONException;
import org.json.JSONObject;

public class AdsaManager {

    /**
     * When true, any second factor that has a token counts as applicable, and promotion
     * eligibility is granted whatever the server flag says, though a password feature still clears
     * it.
     */
    public static boolean sdsaOverride = false;

    private static final ThrottledLogger LOG = new ThrottledLogger("ADsaManager: ");
    /**
     * A single watcher shared by all callers: it starts after a successful launch and stops
     * through resetState, clearDisconnectedState or getBackgroundDataMessage.
     */
    private static final BgDisconnectChecker bgDisconnectChecker = new BgDisconnectChecker();

    public static SdsaResult checkMergeStatus(String baseUrl, String challengeCode) {
        SdsaResult retval;

        // A merged IB Key component is asked whether the challenge matches; otherwise look for a standalone app
        if (BaseIbKeyModel.needsReportFresh()) {
            // The verifier is told whether the key model manager is enabled; a false answer yields
            // MERGED_CHALLENGE_MISSMATCH, whose isEnabled is false.
            boolean merged = BaseIbKeyModel.createDefaultApi().verifyChallenge(IbKeyModelManager.isEnabled(), challengeCode, baseUrl);
            retval = merged ? SdsaResult.MERGED : SdsaResult.MERGED_CHALLENGE_MISSMATCH;

        } else {
            // The empty data only probes whether any activity handles the scheme; the returned
            // intent is not used beyond the null check.
            final Intent sdsaIntent = AdsaManager.findSdsaIntent("");
            if (sdsaIntent != null) {
                retval = SdsaResult.STANDALONE;
            } else {
                LOG.log("SdsaIntent is not available", true);
                retval = SdsaResult.MERGED_NOT_ACTIVATED;
            }
        }

        return retval;
    }

    /**
     * The device is the verifier the challenge token is checked against (see checkMergeStatus).
     */
    public static SdsaResult checkSdsa(String token, String device) {
        return checkMergeStatus(device, token);
    }

    /**
     * A second factor can go to the authenticator when it carries a challenge token of sub type
     * 2, or always while sdsaOverride is set.
     */
    public static boolean isSdsaApplicable(TwoFactorAuthMethod processor) {
        // A null processor or an empty token gives false even while the override is set.
        boolean applicable = processor != null && LogUtils.isNotEmpty(processor.getToken())
                && (sdsaOverride || processor.getTokenSubType() == 2);
        LOG.log("isSdsaApplicable=" + applicable, true);
        return applicable;
    }

    /** Forgets a background disconnect noted while the authenticator app was in front. */
    public static void resetState() {
        clearDisconnectedState();
    }

    static Intent findSdsaIntent(final String data) {
        final boolean releaseBuild = TradingControl.isReleaseBuild();

        Intent intent = buildIntent("ibtwsdsa", data);
        PackageManager pm = getAppPackageManager();
        List<ResolveInfo> infoList = pm.queryIntentActivities(intent, 0);

        LOG.debug(String.format("queryIntentActivities(whiteLabeled= %s, intent='%s')=%s", releaseBuild, intent, infoList));
        if (infoList.isEmpty()) {
            intent = buildIntent("ibtwsdsa", data);
            infoList = getAppPackageManager().queryIntentActivities(intent, 0);

            LOG.debug(" queryIntentActivities(whiteLabeled=false)=" + infoList);
            if (!infoList.isEmpty()) {
                LOG.info("handyDSA is not available - will be used available IB Key(sDSA)");
            }
        }

        if (infoList.isEmpty()) {
            intent = null;
        }

        return intent;
    }

    private static PackageManager getAppPackageManager() {
        return ComponentLocator.getAppProvider().getContext().getPackageManager();
    }

    protected static Intent buildIntent(String scheme, final String data) {
        Uri uri = Uri.parse(scheme + "://TWS/" + data);
        return new Intent(Intent.ACTION_VIEW, uri);
    }

    public static boolean startSdsa(Activity activity, String data) {
        LOG.log("ADsaManager.startSdsa() " + data, true);

        boolean retStart;
        Intent intentSdsa = findSdsaIntent(data);
        if (intentSdsa != null) {
            retStart = startActivitySafely(activity, intentSdsa);
            LOG.log(" Sdsa started=" + retStart, true);

            if (retStart) {
                // Watching starts only after a launch succeeded, so a failed launch leaves the
                // watcher as it was.
                bgDisconnectChecker.start(activity);
            }
        } else {
            LOG.warning("IB Key(DSA) not available");
            retStart = false;
        }
        return retStart;
    }


    /**
     * @return true is success start activity
     */
    protected static boolean startActivitySafely(Activity activity, Intent intent) {
        // With no matching activity it returns false without starting anything; any exception from
        // the query or the start is logged and also gives false.
        boolean ret = true;
        try {
            List<ResolveInfo> infoList = activity.getPackageManager().queryIntentActivities(intent, 0);
            if (infoList.size() > 1) {
                // If more than one respond to this action, give the user a choice.
                activity.startActivity(Intent.createChooser(intent, "Select"));
            } else if (infoList.size() == 1) {
                activity.startActivity(intent);
            } else {
                ret = false;
            }
        } catch (Exception ex) {
            LOG.logError("startActivity error: " + ex, ex);
            ret = false;
        }
        return ret;
    }

    /**
     * Reads getType and compares it with the same value 2 that isSdsaApplicable checks on the sub
     * type.
     */
    public static boolean isSubTypeTwo(TextToken token) {
        final int tokenSubType = token.getType();
        LOG.log(" tokenSubType=" + tokenSubType, true);
        return tokenSubType == 2;
    }

    /**
     * Returns null only if UTF-8 is unsupported; malformed Base64 is not caught here, so the
     * decoder's IllegalArgumentException reaches the caller.
     */
    public static String decodeBase64(String b64encoded) {
        String decodedStr = null;
        try {
            decodedStr = new String(Base64.decode(b64encoded, Base64.URL_SAFE), "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            LOG.err("Failed to decode: " + b64encoded);
        }
        return decodedStr;
    }


    public static String encodeBase64(String base64encoded) {
        String encodedStr = null;
        try {
            // Takes the string's bytes in the platform default charset; returns null only if UTF-8
            // is unsupported.
            encodedStr = new String(Base64.encode(base64encoded.getBytes(), Base64.URL_SAFE), "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            LOG.err("Failed to decode: " + base64encoded);
        }
        return encodedStr;
    }

    public static void submitPasscode(String passcode, SdsaCallback callback) {
        // The connection's challenge notification is suppressed before the callback runs, so
        // delivering the passcode does not also raise that notification.
        TradingControl.getInstance().getConnection().getChallengeResponseHandler().suppressNotification();
        callback.onPasscodeReceived(passcode);
    }

    public static void processSdsaResponse2(Uri data, AuthLogic.AuthLogicHost authLogicHost) {
        LOG.info("processSdsaResponse() data=" + data);
        boolean handled = false;
        // The payload is the URI path with one leading slash dropped, so a path of /PAYLOAD gives
        // PAYLOAD.
        String host = data.getPath();
        String respStr = host.startsWith("/") ? host.substring(1) : host;
        final String decodedStr = AdsaManager.decodeBase64(respStr);
        LOG.info(" decodedStr=" + decodedStr);

        // Each top-level key is copied as a string; a parse failure is only logged and leaves the
        // map empty, so the passcode pattern below is still tried.
        Map<String, String> map = new HashMap<String, String>();
        try {
            JSONObject jobject = new JSONObject(decodedStr);
            Iterator<String> keys = jobject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String value = jobject.getString(key);
                map.put(key, value);
            }
        } catch (JSONException e) {
            LOG.logError(String.format("ADsaManager.processSdsaResponse failed to parse %s", decodedStr), e);
        }

        // A chgdev value other than pressed is logged but left unhandled, so the same text then
        // goes to the passcode pattern.
        final String chgdev = map.get("chgdev");
        if (LogUtils.isNotEmpty(chgdev)) {
            if (LogUtils.isEqual(chgdev, "pressed")) {
                authLogicHost.onChangeDeviceClicked();
                handled = true;
                LOG.info(String.format("ADsaManager.processSdsaResponse: handled '%s'.", chgdev));
                if (map.size() > 1) {
                    LOG.err(String.format("ADsaManager.processSdsaResponse: recieved more than one response keys '%s'.", decodedStr));
                }
            } else {
                LOG.err(String.format("ADsaManager.processSdsaResponse: unexpected response '%s' ( whole resp '%s')", chgdev, decodedStr));
            }
        }

        if (!handled) {
            // a single key with a numeric value carries the passcode
            Pattern pattern = Pattern.compile("\\{\\\"\\w+\\\"\\:\\\"(\\d+)\\\"\\}");
            Matcher matcher = pattern.matcher(decodedStr);

            if (matcher.matches()) {
                String passcode = matcher.group(1);
                AdsaManager.submitPasscode(passcode, authLogicHost);
            } else {
                LOG.err("can not parse response: " + respStr);
            }
        }
    }


    /**
     * A non-empty passcode wins even if change device was also clicked; with neither, the session
     * is reset, which returns the user to the login screen.
     */
    public static void handlePasscode(boolean changeDeviceClicked, String passcode, SdsaCallback callback) {
        if (LogUtils.isNotEmpty(passcode)) {
            AdsaManager.submitPasscode(passcode, callback);
        } else if (changeDeviceClicked) {
            callback.onChangeDeviceClicked();
        } else {
            LOG.log("Passcode from Native DSA is null or empty AND changeDeviceClicked is false, so exiting to login screen", true);
            ComponentLocator.getAppHost().getMainHost().resetSession();
        }
    }

    public static void onPaidUserAuthStarted(AuthHandler.AuthConfig auth) {
        AppPreferences prefs = AppPreferences.INSTANCE;
        // Eligibility comes from the override or the server flag, but a password feature clears it
        // and pushes the counter to 6, past the limit of 5.
        boolean allow = sdsaOverride || auth.hasElig4Sdsa();

        if (auth.hasPasswordFeature()) {
            allow = false;
            resetCounter();
        }
        prefs.setDsaAdsShowAllowed(allow);

        // Records whether this paid login used a second factor; with neither a selected id nor a
        // password level, the stored value is kept.
        if (auth.getSelectedId() != 0) {
            prefs.setDsaAdsLastPaidSecondFactor(true);
        } else if (auth.getPwdLevel() != 0) {
            prefs.setDsaAdsLastPaidSecondFactor(false);
        }

        logAdsState("onPaidUserAuthStarted " + auth);
    }

    public static void resetCounter() {
        // set counter to 6 to prevent ads in future
        AppPreferences.INSTANCE.setDsaAdsShownCounter(6);
    }

    public static boolean canShowDsaAdsOnLogin() {
        // The login promotion also needs the last paid login to have been without a second factor,
        // and a true result is counted as one showing.
        boolean canShow = shouldShowDsaAds(false) && !AppPreferences.INSTANCE.isDsaAdsLastPaidSecondFactor();
        if (canShow) {
            shouldShowDsaAds(true); // simulate show
        }
        logAdsState("canShowDsaAdsOnLogin");

        return canShow;
    }

    public static boolean canShowDsaAdsOnSecondFactorAuth() {
        // Here the check itself counts as the showing, so a true result stamps the time and raises
        // the counter.
        boolean canShow = shouldShowDsaAds(true);
        logAdsState("canShowDsaAdsOnSecondFactorAuth");

        return canShow;
    }


    /**
     * A show needs eligibility, a counter of at most 5, and more than 20 hours since the last
     * show; e.g. counter 5 shown 21 hours ago allows one more, after which the counter is 6 and
     * later checks fail. When ViewUtils.isAmazon() reports true, the result is always false.
     */
    private static boolean shouldShowDsaAds(boolean simulateShow) {
        boolean canShow = false;
        if (!ViewUtils.isAmazon()) {
            long currentDate = System.currentTimeMillis();
            AppPreferences prefs = AppPreferences.INSTANCE;
            canShow = prefs.isDsaAdsShowAllowed() && (prefs.getDsaAdsShownCounter() <= 5) && ((currentDate - prefs.getDsaAdsShownDate()) > TimeUnit.HOURS.toMillis(20));

            if (canShow && simulateShow) {
                prefs.setDsaAdsShownDate(currentDate);
                prefs.setDsaAdsShownCounter(prefs.getDsaAdsShownCounter() + 1);
            }
        }
        return canShow;
    }

    public static void logAdsState(String reason) {
        final AppPreferences prefs = AppPreferences.INSTANCE;
        // Logs whole hours since the last show, or -1 once the counter exceeds 5; e.g. 47 hours 59
        // minutes logs 47.
        long diffFromNow = prefs.getDsaAdsShownCounter() > 5 ? -1 : ((System.currentTimeMillis() - prefs.getDsaAdsShownDate()) / TimeUnit.HOURS.toMillis(1));

        LOG.log(reason + " allowDsaAds:" + prefs.isDsaAdsShowAllowed() + " lastLoginSecFactor:" + prefs.isDsaAdsLastPaidSecondFactor() + " counter:" + prefs.getDsaAdsShownCounter() + " diffFromNow:" + diffFromNow
                + "h " + "Amazon:" + ViewUtils.isAmazon(), true);
    }

    public static void clearDisconnectedState() {
        bgDisconnectChecker.stop();
    }

    public static boolean wasDisconnectedInBackground() {
        // Reads the shared watcher without clearing it; getBackgroundDataMessage clears it once it
        // has read a disconnect.
        return bgDisconnectChecker.isDisconnected();
    }

    public static String getBackgroundDataMessage() {
        String message = null;
        if (wasDisconnectedInBackground()) {
            LOG.log("ADsaManager.verifyDisconnectedInBackground() with wasDisconnectedInBackground - show BACKGROUND_DATA_DISABLED_MSG", true);

            // Clearing before the message is built means the message is produced once per recorded
            // disconnect.
            clearDisconnectedState();

            final String linkUri = "datausage://x";
            // The formatted resource receives the opening anchor to the datausage link, the
            // closing tag and the link text as its three arguments.
            String linkHtm = "<a href='" + linkUri + "'>";

            // API 23 counts as newer only on preview builds
            int sdkInt = Build.VERSION.SDK_INT;
            boolean afterM = sdkInt == Build.VERSION_CODES.M ? Build.VERSION.PREVIEW_SDK_INT > 0 : sdkInt > Build.VERSION_CODES.M;

            String linkText;
            if (afterM) {
                // Newer releases get the data-saver wording and older ones the background-data
                // wording.
                linkText = ResourceLookup.getString(StringRes.DISABLE_DATA_SAVER);
            } else {
                linkText = ResourceLookup.getString(StringRes.ACTIVATE_BACKGROUND_DATA);
            }
            final String msg = ResourceLookup.getFormattedString(StringRes.BACKGROUND_DATA_DISABLED_MSG, linkHtm, "</a>", linkText);
            // Newlines become <br/> and the text is wrapped in html tags; null is returned when no
            // disconnect was recorded.
            message = "<html>" + msg.replace("\n", "<br/>") + "</html>";
        }
        return message;
    }

    /**
     * Only MERGED and STANDALONE report isEnabled as true; the other two values use the
     * no-argument constructor, which passes false.
     */
    public enum SdsaResult {

        MERGED_NOT_ACTIVATED,
        MERGED_CHALLENGE_MISSMATCH,
        MERGED(true),
        STANDALONE(true);

        private final boolean enabled;

        SdsaResult(boolean enabled) {
            this.enabled = enabled;
        }

        SdsaResult() {
            this(false);
        }

        public boolean isEnabled() {
            return enabled;
        }
    }

    /**
     * Receives what the authenticator returned: either a passcode or a change-device click.
     */
    public interface SdsaCallback {
        void onPasscodeReceived(String passcode);

        void onChangeDeviceClicked();
    }
}
