/*
 * Drives the client side of an authentication start. parseAuthConfig turns the fields of a start
 * message into an AuthConfig. handleAuthStart then compares that config with the token this
 * handler holds and decides whether to migrate, downgrade, ask for a fingerprint, fail, or start a
 * fresh session. The concrete steps are left to subclasses through the abstract hooks, which
 * receive the challenge bytes as their key argument. Each handler keeps one current token, one
 * current key and an auth-started flag; resetKeys clears the token and the key, so the next start
 * is treated as having no token.
 */
package com.connection.auth2;

import com.connection.util.AppLog;
import com.connection.util.BaseUtils;
import com.connection.util.BigBytes;
import com.connection.util.FieldTokenizer;
import com.connection.util.StatusCodeWithFlag;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class AuthHandler {


    protected static boolean legacyMode;
    /**
     * Global switch read by parseAuthConfig: when true, a soft level in an extended config is
     * replaced with the TST type's code before the config is built.
     */
    public static boolean allowTokenMigration = false;

    /**
     * Null until newToken or setCurrentToken sets it, and null again after resetKeys;
     * handleAuthStart treats null as starting from scratch.
     */
    private XyzSessionToken currentToken;
    private BigBytes currentKey;
    private boolean authStarted;

    XyzSessionToken getCurrentToken() {
        return currentToken;
    }

    BigBytes getCurrentKey() {
        return currentKey;
    }

    public BigBytes setCurrentKey(BigBytes currentKey) {
        this.currentKey = currentKey;
        return currentKey;
    }

    public XyzSessionToken setCurrentToken(XyzSessionToken currentToken) {
        this.currentToken = currentToken;
        return currentToken;
    }

    /**
     * Builds a token from the key, makes it the current token and returns it; the key itself is
     * not stored in currentKey.
     */
    public XyzSessionToken newToken(BigBytes key) {
        return currentToken = new XyzSessionToken(key);
    }

    protected boolean isAuthStarted() {
        return authStarted;
    }

    protected void setAuthStarted(boolean enabled) {
        this.authStarted = enabled;
    }

    /**
     * Holds the password and soft levels and the feature tokens announced by the server, plus an
     * optional extra-feature list and a selected-feature index that starts at 0.
     */
    public static class AuthConfig {
        private final int version, pwdLevel, softLevel;
        private String demoUserName, paperUserName;
        private final List<AuthToken> features = new ArrayList<>();
        private int selectedId = 0;

        public AuthConfig(int version, int pwdLevel, int softLevel, List<AuthToken> features) {
            this.version = version;
            this.pwdLevel = pwdLevel;
            this.softLevel = softLevel;
            // Copies the entries into the config's own list, so later adds or removes on the
            // caller's list do not affect this config.
            this.features.addAll(features);
        }

        /**
         * Legacy constructor that unpacks every level from one integer mask.
         */
        public AuthConfig(int version, int legacyMask, Map<String, String> parameters) {
            this.version = version;
            // The divisors are octal literals (1, 16 and 256), so each value is a 4-bit group; for
            // a mask of 801 (hex 321), pwdLevel is 1, softLevel is 2 and the feature id is 3.
            this.pwdLevel = (legacyMask / 000001) & 15;
            this.softLevel = (legacyMask / 000020) & 15;
            final int featureId = (legacyMask / 000400) & 15;
            // The legacy form yields exactly one feature, so the default selectedId of 0 points at
            // it.
            features.add(new AuthToken(featureId, 0, "", parameters));
        }

        public int getVersion() {
            return version;
        }

        public int getPwdLevel() {
            return pwdLevel;
        }

        public int getSoftLevel() {
            return softLevel;
        }

        public String getDemoUserName() {
            return demoUserName;
        }

        public String getPaperUserName() {
            return paperUserName;
        }

        /**
         * Returns the internal list itself, so a caller that modifies it changes this config and
         * can shift what selectedId points at.
         */
        public List<AuthToken> getFeatures() {
            return features;
        }

        public boolean hasOtpWay() {
            return hasExtraFeature("OTPWAY");
        }

        public boolean hasElig4Sdsa() {
            return hasExtraFeature("ELIG4SDSA");
        }

        public boolean hasB2Fro() {
            return hasExtraFeature("B2FRO");
        }

        /**
         * False when the extra list was never set or is empty; otherwise the name must equal an
         * entry exactly.
         */
        private boolean hasExtraFeature(String name) {
            return !BaseUtils.isEmptyCollection(extraFeatures) && extraFeatures.contains(name);
        }

        private List<String> extraFeatures;

        void setExtraFeatures(List<String> features) {
            extraFeatures = features;
        }

        public void setDemoUserName(String demoUserName) {
            this.demoUserName = demoUserName;
        }

        public void setPaperUserName(String paperUserName) {
            this.paperUserName = paperUserName;
        }

        /**
         * Selection uses equals through indexOf, so the first equal entry wins; an unknown feature
         * is only logged and the previous selection stays.
         */
        void setSelectedFeature(AuthToken feature) {
            int index = features.indexOf(feature);
            if (index >= 0) selectedId = index;
            else AppLog.error(String.format("AuthConfig.AuthConfig: attempt set %s which out of range %s", feature, features));
        }

        public boolean hasPasswordFeature() {
            // True when either password token constant is among the features, compared with
            // equals.
            return features.contains(AuthToken.TOKEN_5_2_A) || features.contains(AuthToken.TOKEN_5_2_I);
        }

        public AuthToken getSelectedFeature() {
            // Throws IndexOutOfBoundsException if the feature list is empty.
            return features.get(selectedId);
        }

        public int getSelectedId() {
            // Returns the selected feature's token value rather than the index held in selectedId.
            return getSelectedFeature().getToken();
        }

        @Override
        public String toString() {
            // The user names are appended only when they are non-empty; the levels, features and
            // extra features are always shown.
            return "AuthConfig" +
                    " [pwd=" + pwdLevel +
                    ", soft=" + softLevel +
                    ", " + features +
                    " , extraFeatures=" + extraFeatures + "]" +
                    (BaseUtils.isNotEmpty(paperUserName) ? ", paperUserName=" + paperUserName : "") +
                    (BaseUtils.isNotEmpty(demoUserName) ? ", demoUserName=" + demoUserName : "");

        }
    }

    /**
     * Checks run in a fixed order: the token-request check, then a token-type transition, then the
     * fingerprint shortcut, then the password-request check; a session starts only if none of
     * these ended handling. With permanentOnly set, a mismatching level is only logged, and the
     * method returns without calling onFailure or starting a session.
     */
    protected void handleAuthStart(int protocolVersion, AuthConfig config, BigBytes challenge, MobileAuthParams mobileAuth, boolean permanentOnly, boolean strictMode) {
        AppLog.info(" NS_AUTH_START config: " + config + ", initialToken=" + mobileAuth);
        // A token request needs a permanent soft level; any other level rejects it here.
        if(mobileAuth.isTokenRequest() &&
                !AuthMethod.isPermanent(config.getSoftLevel())) {
            if (!permanentOnly) {
                AppLog.error("Soft token=" + config.getSoftLevel() + " received instead of requested " + mobileAuth);
                onFailure(AuthSession.ErrorCode.READ_ONLY_LOGIN_FAILED);
            } else {
                AppLog.error("Soft token=" + config.getSoftLevel() + " received instead of requested " + mobileAuth + " Jamming authentication to retry.");
            }
        } else {
            XyzSessionToken currentSessionToken = getCurrentToken();
            TokenType currentTokenType;
            if (currentSessionToken != null) {
                currentTokenType = currentSessionToken.getTokenType();
            } else {
                currentTokenType = null;
            }

            int softLevel = config.getSoftLevel();

            // Transitions are tested in this order, and the first match hands off to a hook and
            // returns, so startSession is not called. For example, a held permanent token with a
            // TST level goes to migrateAuth, not to downgradeAuth or migrateToSoft.
            if (currentTokenType != null) {

                if ((currentTokenType.isSoftToken() || currentTokenType.isPermanent()) && AuthMethod.isTst(softLevel)) {
                    AppLog.logWithFlag(String.format("NS_AUTH_START config: migrating from %s to %s", currentTokenType, TokenType.TST_TOKEN), true);
                    migrateAuth(protocolVersion, config, challenge);
                    return;
                }
                if ((currentTokenType.isTst() || currentTokenType.isSoftToken()) && AuthMethod.isPermanent(softLevel)) {
                    AppLog.logWithFlag(String.format("NS_AUTH_START config: downgrading from %s to %s", currentTokenType, TokenType.PERM_TOKEN), true);
                    downgradeAuth(protocolVersion, config, challenge);
                    return;
                }
                if (currentTokenType.isPermanent() && AuthMethod.isSoft(softLevel)) {
                    AppLog.logWithFlag(String.format("NS_AUTH_START config: migrating from %s to %s", currentTokenType, TokenType.SOFT_TOKEN), true);
                    migrateToSoft(protocolVersion, config, challenge);
                    return;
                }

            } else {
                // In case when we do not have any new Token currently
                if (AuthMethod.isTst(softLevel) && canUseFingerprint(protocolVersion, config, challenge)) {
                    // Reached only when canUseFingerprint returned true; handling ends here with
                    // no session started, while a false result falls through to the checks below.
                    AppLog.logWithFlag(String.format("NS_AUTH_START config: Started from scratch with %s and asked for Fingerprint input.", TokenType.TST_TOKEN), true);
                    return;
                }
            }

            // A password request needs a TST level; otherwise it fails with TST_LOGIN_FAILED, or
            // with permanentOnly it only logs.
            if(mobileAuth.isPasswordRequest() &&
                    !AuthMethod.isTst(config.getSoftLevel())) {
                if (!permanentOnly) {
                    AppLog.error("Soft token=" + config.getSoftLevel() + " received instead of requested " + mobileAuth);
                    onFailure(AuthSession.ErrorCode.TST_LOGIN_FAILED);
                } else {
                    AppLog.error("Soft token=" + config.getSoftLevel() + " received instead of requested " + mobileAuth + " Jamming authentication to retry.");
                }

            } else {
                // Under strictMode, onFailure is called when a token is already held and a
                // password level is announced, but the method still marks the auth as started and
                // calls startSession afterwards.
                if (strictMode && (getCurrentToken() != null) && config.getPwdLevel() != 0) {
                    AppLog.error("Interrupting session due to duplicate PWD auth requested !");
                    onFailure(AuthSession.ErrorCode.DISCONNECTED_BY_CONCURRENT);
                }

                // Set before startSession, so isAuthStarted already reports true inside the
                // subclass's startSession.
                authStarted = true;

                // In this hook the challenge comes before the config, unlike the other hooks.
                startSession(protocolVersion, challenge, config);
            }
        }
    }

    protected void onError(String errorMsg) {
        // Routes a bare message through onException with no exception object.
        onException(errorMsg, null);
    }

    /**
     * After this, the next handleAuthStart sees no current token and takes the from-scratch
     * branch; authStarted is left unchanged.
     */
    public void resetKeys() {
        AppLog.logWithFlag("Auth keys reset done", true);
        this.currentToken = null;
        this.currentKey = null;
    }

    /**
     * Reads from the tokenizer's current position. Extended protocols carry three fields: password
     * level, a comma-separated feature list and soft level. Older protocols carry one integer
     * mask, which defaults to 1 when no field is left, giving pwdLevel 1, softLevel 0 and feature
     * id 0.
     */
    public static AuthConfig parseAuthConfig(final int protocolVersion, FieldTokenizer fields, Map<String, String> messageParameters) {
        int pwdLevel = 1;
        int softLevel = 0;
        final int legacyMask;
        final List<AuthToken> features = new ArrayList<>();
        if (isExtendedProtocol(protocolVersion)) {
            final boolean skipEmpty = fields.getSkipEmpty();
            // Empty fields are skipped while the three values are read, and the caller's setting
            // is restored afterwards.
            fields.setSkipEmpty(true);
            // An empty field reads as 0; a non-numeric one throws NumberFormatException.
            pwdLevel = parseIntOrZero(fields.nextToken());
            final String featuresStr = fields.nextToken();
            legacyMask = 0;
            // An empty feature string yields a single EMPTY feature instead of an empty list.
            if (featuresStr.length() > 0) {
                FieldTokenizer featureFields = new FieldTokenizer(featuresStr, ",");

                while (featureFields.hasMoreTokens()) {
                    final String value = featureFields.nextToken();
                    features.add(AuthToken.parse(value, messageParameters));
                }
            } else {
                features.add(AuthToken.EMPTY);
            }
            softLevel = parseIntOrZero(fields.nextToken());
            // Only an extended config whose level is soft is rewritten, and only while
            // allowTokenMigration is on.
            if (AuthMethod.isSoft(softLevel) && allowTokenMigration) {
                softLevel = AuthMethod.TST_TYPE.getCode();
            }
            fields.setSkipEmpty(skipEmpty);
        } else {
            // In the legacy form the mask must be an integer; Integer.parseInt throws on empty or
            // non-numeric text.
            if(fields.hasMoreTokens())
                legacyMask = Integer.parseInt(fields.nextToken());
            else legacyMask = 1;
        }
        // The legacy branch ignores the pwdLevel and softLevel locals; its levels come only from
        // the mask.
        return isExtendedProtocol(protocolVersion) ?
                new AuthConfig(protocolVersion, pwdLevel, softLevel, features) :
                new AuthConfig(protocolVersion, legacyMask, messageParameters);
    }

    /**
     * Version 10 is the first extended version; 9 and below use the legacy mask.
     */
    protected static boolean isExtendedProtocol(int protocolVersion) {
        return protocolVersion >= 10;
    }

    /**
     * Empty text gives 0 instead of an exception.
     */
    static int parseIntOrZero(String token) {
        return BaseUtils.isEmptyText(token) ? 0 : Integer.parseInt(token);
    }

    /**
     * Called when a soft or permanent token is held and the new level is TST.
     */
    protected abstract void migrateAuth(int protocolVersion, AuthConfig config, BigBytes key);

    protected abstract void startSession(int protocolVersion, BigBytes key, AuthConfig config);

    /**
     * In the strict duplicate-password case, handleAuthStart keeps going after this call.
     */
    protected abstract void onFailure(AuthSession.ErrorCode failureReason);

    protected abstract void onResult(StatusCodeWithFlag statusCodeWithFlag);

    protected abstract void onException(String errorMsg, Exception e);

    /**
     * Returning true stops handleAuthStart before any session starts.
     */
    protected abstract boolean canUseFingerprint(int protocolVersion, AuthConfig config, BigBytes key);

    /**
     * Called when a TST or soft token is held and the new level is permanent.
     */
    protected abstract void downgradeAuth(int protocolVersion, AuthConfig config, BigBytes key);

    /**
     * Called when a permanent token is held and the new level is soft.
     */
    protected abstract void migrateToSoft(int protocolVersion, AuthConfig config, BigBytes key);
}
