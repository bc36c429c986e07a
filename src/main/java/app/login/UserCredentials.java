/*
 * Holds a login's credentials and session data behind the LoginSettings interface. Every name,
 * password and token string is stored as the hex text of its encryption with the TradingControl
 * key and decrypted on each read, with null passing through both steps. The serialized form
 * therefore carries only encrypted strings. The static demo and empty instances are encrypted when
 * the class loads, so TradingControl must already provide its key by then. Static helpers classify
 * demo logins, check login text and build session keys.
 */
package app.login;

import app.Base64Codec;
import app.LogUtils;

import atws.shared.persistent.MiscUrlStorage;

import com.connection.auth2.AuthToken;
import com.connection.auth2.AuthenticationHandler;
import com.connection.auth2.LoadedTokenData;
import com.connection.auth2.LoadedTokenDataList;
import com.connection.connect.LoginSettings;
import com.connection.util.BaseUtils;
import com.connection.util.ByteCipher;

import pricing.TradingControl;

import java.io.Serializable;

public class UserCredentials implements LoginSettings, Serializable {

    public static final UserCredentials EDEMO = new UserCredentials("edemo", "demouser");
    public static final UserCredentials DEMO_TWS = new UserCredentials("demo_tws", "demo1234");

    /**
     * EMPTY is matched by identity in isEmptyAccount. A separately built empty instance is still
     * caught by isEmpty, because it fails isValid.
     */
    public static final UserCredentials EMPTY = new UserCredentials("", "");
    /**
     * Both fields stay null, since encryptValue passes null through; isNullOrDemo matches this
     * instance by identity.
     */
    public static final UserCredentials NULL_CREDENTIALS = new UserCredentials(null, null);
    /**
     * The nine logins that isDemoUserName accepts. demo_tws is not among them, so isDemoAccount is
     * false for DEMO_TWS.
     */
    public static final UserCredentials[] DEMO_ACCOUNTS = {EDEMO, new UserCredentials("pdemo", "demouser"), new UserCredentials("fdemo", "demouser"), new UserCredentials("fxdemo", "demouser"), new UserCredentials("idemo", "demouser"), new UserCredentials("pmdemo", "demouser"), new UserCredentials("mcdemo", "demouser"), new UserCredentials("mdemo", "demouser"), new UserCredentials("cdemo", "demouser")};

    /**
     * Encrypted hex text, like every other String field here.
     */
    private String login;
    private AuthToken authToken;
    /**
     * The mapped flag from the constructor; isLoggedIn and options both return it.
     */
    private boolean paper;
    private String paperUserName;
    private String username;
    private LoadedTokenDataList tokenData;
    private String userNameFromAlias;
    private String password;
    private Boolean paperFlag;
    private LoginCredentials demoCredentials;
    private String serverToken;
    private String secondaryToken;

    @Override
    public String getLogin() {
        return decryptValue(this.login);
    }

    @Override
    public LoadedTokenDataList getAuthenticator() {
        return this.tokenData;
    }

    public Boolean getPaperFlag() {
        return this.paperFlag;
    }

    public boolean hasPermToken() {
        // tokenData is set non-null by the constructor and never reassigned, so the three token
        // checks reach the list once it is built.
        LoadedTokenDataList tokenData = getAuthenticator();
        return tokenData == null ? false : tokenData.hasPermToken();
    }

    public boolean hasTst() {
        LoadedTokenDataList tokenData = getAuthenticator();
        return tokenData == null ? false : tokenData.hasTst();
    }

    public boolean hasSoftToken() {
        LoadedTokenDataList tokenData = getAuthenticator();
        return tokenData == null ? false : tokenData.hasSoftToken();
    }

    @Override
    public boolean isLoggedIn() {
        return this.paper;
    }

    @Override
    public boolean isConnected() {
        // True only when a second name is stored and it differs from the login. setPaperUserName
        // writes that field.
        return !LogUtils.isEmpty(this.paperUserName) && !LogUtils.equalsSafe(decryptValue(this.paperUserName), decryptValue(this.login));
    }

    @Override
    public boolean isUsernameMapped() {
        // Same rule as isConnected, applied to the user name. The constructor copies the login
        // here, so this stays false until setUsername stores a different name.
        return !LogUtils.isEmpty(this.username) && !LogUtils.equalsSafe(decryptValue(this.username), decryptValue(this.login));
    }

    @Override
    public String getUsername() {
        return decryptValue(this.username);
    }

    public String getPaperUserName() {
        return decryptValue(this.paperUserName);
    }

    public String getUserNameFromAlias() {
        return decryptValue(this.userNameFromAlias);
    }

    public String getDisplayLogin() {
        // A stored alias wins over the login.
        return LogUtils.isNotEmpty(this.userNameFromAlias) ? decryptValue(this.userNameFromAlias) : decryptValue(this.login);
    }

    public String getDemoLogin() {
        return this.demoCredentials != null ? this.demoCredentials.getLogin() : null;
    }

    public String getActiveLogin() {
        // The paper user name is used under the same conditions isValidSession checks: a distinct
        // paper name and an enabled snapshot holder. Otherwise the display login is used.
        return (isConnected() && TradingControl.getInstance().getSnapshotHolder().isEnabled()) ? getPaperUserName() : getDisplayLogin();
    }

    public LoginCredentials getDemoCredentials() {
        return this.demoCredentials;
    }

    @Override
    public AuthToken getAuthContext() {
        return this.authToken;
    }

    @Override
    public void setUsername(String username) {
        this.username = encryptValue(username);
    }

    @Override
    public void setPaperUserName(String paperUserName) {
        this.paperUserName = encryptValue(paperUserName);
    }

    public void setUserNameFromAlias(String user) {
        this.userNameFromAlias = encryptValue(user);
    }

    public void setDemoCredentials(LoginCredentials credentials) {
        this.demoCredentials = credentials;
    }

    public void setProtocol(AuthToken token) {
        this.authToken = token;
    }

    public void setPaperFlag(Boolean paper) {
        this.paperFlag = paper;
    }

    UserCredentials(String login, String password) {
        this(login, password, null, false);
    }

    /**
     * A null authResult is replaced by an empty list, so tokenData is never null. isMapped becomes
     * the paper flag.
     */
    public UserCredentials(String username, String password, LoadedTokenDataList authResult, boolean isMapped) {
        this.login = encryptValue(username);
        // the user name is the login's until the auth maps a demo login to its own
        this.username = this.login;
        this.tokenData = authResult != null ? authResult : new LoadedTokenDataList();
        this.password = encryptValue(password);
        this.paper = isMapped;
    }

    public static boolean isValidSession(LoginSettings creds) {
        // True only for a non-null settings object whose isConnected() holds while the snapshot
        // holder is enabled.
        return (creds == null || !creds.isConnected() || !TradingControl.getInstance().getSnapshotHolder().isEnabled()) ? false : true;
    }

    public static boolean isSelectable(UserCredentials loginSettings) {
        // The DEMO_TWS instance itself is always selectable. Another object qualifies when
        // isDemoCredential holds, or when its login equals the demo_tws login and MiscUrlStorage
        // does not report an email demo.
        if (loginSettings == DEMO_TWS) {
            return true;
        }
        boolean isDemoAllowed = isDemoCredential(loginSettings);
        if (!isDemoAllowed) {
            isDemoAllowed = LogUtils.equalsSafe(loginSettings.getLogin(), DEMO_TWS.getLogin()) && !MiscUrlStorage.isEmailDemo();
        }
        return isDemoAllowed;
    }

    public static boolean isDemoCredential(UserCredentials loginSettings) {
        // Requires the shared demo_tws login plus a non-empty demo login from the attached
        // LoginCredentials.
        return loginSettings != null && LogUtils.equalsSafe(loginSettings.getLogin(), DEMO_TWS.getLogin()) && LogUtils.isNotEmpty(loginSettings.getDemoLogin());
    }

    @Override
    public String getPassword() {
        String password = decryptValue(this.password);
        // When long passwords are not allowed, anything over 8 characters is cut to its first 8,
        // so "abcdefghij" becomes "abcdefgh". getEncodedPassword returns the full stored value
        // instead.
        return (!AuthenticationHandler.isLongPwdAllowed() && LogUtils.isNotEmpty(password) && password.length() > 8) ? password.substring(0, 8) : password;
    }

    @Override
    public void clear() {
        // Overwrites the stored password with an encrypted value built from random bytes, so
        // getPassword no longer yields the original.
        this.password = encryptValue(String.valueOf(BaseUtils.randomBytes()));
    }

    public String getEncodedPassword() {
        return decryptValue(this.password);
    }

    public boolean isDemoAccount() {
        return isDemoUserName(decryptValue(this.login));
    }

    public boolean isDemo() {
        return isDemoAccount();
    }

    /**
     * A free (email demo) user: the shared demo login used with a demo login of its own.
     */
    public boolean isFree() {
        return isDemoCredential(this);
    }

    /**
     * True when a login name is set.
     */
    public boolean isValid() {
        return LogUtils.isNotEmpty(getLogin());
    }

    public static boolean isEmpty(UserCredentials credentials) {
        // Null, the EMPTY instance and any object without a login name all count as empty.
        return credentials == null || credentials.isEmptyAccount() || !credentials.isValid();
    }

    public String userId() {
        return getLogin();
    }

    public String password() {
        return getPassword();
    }

    /**
     * The mapped flag given at construction.
     */
    public boolean options() {
        return this.paper;
    }

    public LoadedTokenDataList tokens() {
        return this.tokenData;
    }

    public LoadedTokenDataList getTokens() {
        return this.tokenData;
    }

    public boolean hasTstToken() {
        return hasTst();
    }

    /**
     * True when a paper user name is stored and it differs from the login.
     */
    public boolean hasPaperUserName() {
        return !LogUtils.isEmpty(this.paperUserName) && !LogUtils.equalsSafe(decryptValue(this.paperUserName), decryptValue(this.login));
    }

    /**
     * The session token the server issued at login.
     */
    public String getServerToken() {
        return decryptValue(this.serverToken);
    }

    public void setServerToken(String token) {
        this.serverToken = encryptValue(token);
    }

    public String getSecondaryToken() {
        return decryptValue(this.secondaryToken);
    }

    public void setSecondaryToken(String token) {
        this.secondaryToken = encryptValue(token);
    }

    public boolean isEmptyAccount() {
        return this == EMPTY;
    }

    private static boolean isDemoUserName(String userName) {
        // Scans DEMO_ACCOUNTS in order, comparing decrypted logins case-sensitively, and stops at
        // the first match; a null name gives false.
        boolean rc = false;
        if (userName != null) {
            int i = 0;
            int len = DEMO_ACCOUNTS.length;
            while (i < len) {
                if (DEMO_ACCOUNTS[i].getLogin().equals(userName)) {
                    rc = true;
                    break;
                }
                i++;
            }
        }
        return rc;
    }

    @Override
    public String getGatewayUrl() {
        // Prefix "S" plus the login, the same form buildSessionKey uses for logins that pass
        // isValidLogin.
        return "S" + decryptValue(this.login);
    }

    public static String buildSessionKey(String username, String server) {
        StringBuilder builder = new StringBuilder();
        // A login made only of letters, digits, '.' and '_' is written as "S" plus the login. Any
        // other login is written Base64-encoded behind "b64:". Then "/17/" and the server follow.
        // Example: "user_1" with server "srv" gives "Suser_1/17/srv".
        if (isPlainLogin(username)) {
            builder.append(encodeBase64(username));
        } else {
            builder.append("S");
            builder.append(username);
        }
        return builder.append("/").append(17).append("/").append(server).toString();
    }

    public static String encodeBase64(String str) {
        return "b64:" + Base64Codec.encodeString(str);
    }

    public void clearTokenData() {
        // The constructor guarantees tokenData is a list, so this never meets null.
        this.tokenData.clear();
    }

    @Override
    public LoadedTokenData getAuthResult() {
        // Chooses one entry of the token list through BaseUtils.selectPreferred;
        // LoginController.getTokenType reads its token type from this entry.
        return BaseUtils.selectPreferred(this.tokenData);
    }

    public static boolean isPlainLogin(String login) {
        // The inverse of isValidLogin: true for an empty login or one holding any character
        // outside [a-zA-Z0-9._].
        return !isValidLogin(login);
    }

    public static boolean isValidLogin(String login) {
        // Needs at least one character, all of them letters, digits, '.' or '_'. A null login
        // throws NullPointerException.
        return login.matches("[a-zA-Z0-9._]+");
    }

    public static boolean isEmailLogin(String login) {
        // True for any text with at most one '@', including text with none: "a@b" passes and
        // "a@b@c" does not.
        return login.matches("^[^@]*@?[^@]*$");
    }

    public static boolean isPrintableChar(char c) {
        // Accepts exactly the codes 32 through 126. Characters below 32 are unchanged by
        // toLowerCase and fail the first test, and codes of 127 or above fail the second.
        return Character.toLowerCase(c) >= ' ' && c < 127;
    }

    @Override
    public String toString() {
        boolean security = AuthenticationHandler.isEnabled();
        // Login, paper and alias names are shown decrypted only when
        // AuthenticationHandler.isEnabled(); otherwise their stored hex form appears. PAPER or
        // LIVE follows the mapped flag, and only the count of loaded tokens is shown.
        return new StringBuilder("UserCredentials[").append("m_login=").append(security ? decryptValue(this.login) : this.login).append(this.paper ? ";PAPER" : ";LIVE").append(LogUtils.isNotEmpty(this.paperUserName) ? new StringBuilder().append(";m_paperUserName=").append(security ? decryptValue(this.paperUserName) : this.paperUserName).toString() : "").append(LogUtils.isNotEmpty(this.userNameFromAlias) ? new StringBuilder().append(";m_userNameFromAlias=").append(security ? decryptValue(this.userNameFromAlias) : this.userNameFromAlias).toString() : "").append(this.demoCredentials != null ? new StringBuilder().append(";DEMO=").append(this.demoCredentials).toString() : "").append(this.tokenData != null ? new StringBuilder().append(";loadedTokenData=").append(this.tokenData.size()).toString() : "").append("]").toString();
    }

    public static boolean isNullOrDemo(UserCredentials userCredentials) {
        // Matches only null or the NULL_CREDENTIALS instance, by identity.
        return userCredentials == null || userCredentials == NULL_CREDENTIALS;
    }

    public static String encryptValue(String input) {
        if (input == null) {
            return null;
        }
        // The cipher output is stored as hex text; decryptValue reverses both steps with the same
        // TradingControl key.
        return ByteCipher.bytesToHex(ByteCipher.encrypt(input, TradingControl.getInstance().getEncryptionKey()));
    }

    public static String decryptValue(String input) {
        if (input == null) {
            return null;
        }
        return ByteCipher.decrypt(ByteCipher.hexToBytes(input), TradingControl.getInstance().getEncryptionKey());
    }
}
