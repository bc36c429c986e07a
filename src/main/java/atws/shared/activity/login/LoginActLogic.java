package atws.shared.activity.login;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Base64;
import android.util.Patterns;
import android.widget.EditText;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import app.LogUtils;
import app.login.LoginCredentials;
import app.login.UserCredentials;
import atws.shared.R;
import atws.shared.app.BaseClient;
import atws.shared.app2.ComponentLocator;
import atws.shared.auth.token.TokenRequest;
import atws.shared.persistent.PreferencesWrapper;
import com.connection.auth2.AuthToken;
import com.connection.auth2.LoadedTokenData;
import com.connection.auth2.LoadedTokenDataList;

/**
 * Login screen logic: reads the entered credentials, starts the login with them, and keeps the
 * small login-related state the app stores between sessions (second factor choices per account,
 * the last demo login time).
 */
public class LoginActLogic {

    private static final String USER_TOKENS_KEY = "atws.login.user_tokens";
    private static final String LAST_DEMO_LOGIN_KEY = "atws.login.last_demo_login_time";

    private final LoginDialogHost host;

    public LoginActLogic(LoginDialogHost host) {
        this.host = host;
    }

    /**
     * @return the user name and password as entered, null when the screen has no such fields
     */
    public LoginCredentials getCredentials() {
        EditText usernameEdit = host.findViewById(R.id.edit_username);
        EditText passwordEdit = host.findViewById(R.id.edit_password);
        if (usernameEdit == null || passwordEdit == null) {
            return null;
        }
        return new LoginCredentials(usernameEdit.getText().toString().trim(), passwordEdit.getText().toString(), false);
    }

    /**
     * Logs in with the entered credentials and the read-only token stored on the device, if any
     * (read from the device's store, ready for the auth).
     */
    public void login() {
        LoadedTokenData stored = ComponentLocator.getAppHost().getAppState().loadInitialTokenData();
        validateAndLogin(new TokenRequest(stored != null ? new LoadedTokenDataList(stored) : null, null) {
            @Override
            public void dispatch(UserCredentials credentials) {
                BaseClient.instance().getMainActivityHost().login(credentials);
            }
        });
    }

    /**
     * Logs in to the demo with the e-mail (and consent) the demo dialog took.
     */
    public void demoLogin(LoginCredentials demo) {
        UserCredentials credentials = new UserCredentials(UserCredentials.DEMO_TWS.getLogin(), UserCredentials.DEMO_TWS.getPassword(), null, false);
        credentials.setDemoCredentials(demo);
        credentials.setPaperFlag(demo.isPaper());
        host.showProgress(true);
        BaseClient.instance().getMainActivityHost().login(credentials);
    }

    /**
     * Hands the entered credentials to the request, which logs in with them and the tokens it
     * holds. Without a user name nothing is sent.
     */
    public void validateAndLogin(TokenRequest request) {
        LoginCredentials credentials = getCredentials();
        if (credentials == null || !LogUtils.hasText(credentials.getLogin())) {
            LogUtils.logFailure("LoginActLogic: login skipped since no user name entered");
            return;
        }
        request.setSecondaryText(credentials.getLogin());
        request.setPrimaryText(credentials.getPassword());
        host.showProgress(true);
        request.sendRequest(request.getTokenStore());
    }

    /**
     * The screen is shown again: the progress tint of a finished attempt is cleared.
     */
    public void refresh() {
        host.showProgress(false);
    }

    /**
     * The screen is no longer visible: the password is not kept on it.
     */
    public void onStop() {
        EditText passwordEdit = host.findViewById(R.id.edit_password);
        if (passwordEdit != null) {
            passwordEdit.setText("");
        }
    }

    public static boolean isValidEmail(String email) {
        return LogUtils.hasText(email) && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
    }

    private static PreferencesWrapper preferences() {
        return new PreferencesWrapper(ComponentLocator.getAppSettings().getApplication());
    }

    public static void setLastDemoLoginTime(long time) {
        preferences().putLong(LAST_DEMO_LOGIN_KEY, time);
    }

    public static long getLastDemoLoginTime() {
        return preferences().getLongOrZero(LAST_DEMO_LOGIN_KEY);
    }

    /**
     * @return the second factor chosen per account, empty when none was stored or the stored value
     *         cannot be read
     */
    @SuppressWarnings("unchecked")
    public static Map<String, AuthToken> readUserTokens() {
        String stored = preferences().getStringOrNull(USER_TOKENS_KEY);
        if (LogUtils.isEmpty(stored)) {
            return new HashMap<>();
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(stored, Base64.NO_WRAP)))) {
            return new HashMap<>((Map<String, AuthToken>) in.readObject());
        } catch (IOException | ClassNotFoundException | ClassCastException | IllegalArgumentException e) {
            LogUtils.logError("LoginActLogic: stored user tokens are unreadable", e);
            return new HashMap<>();
        }
    }

    public static void saveUserTokens(Map<String, AuthToken> tokens) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(new HashMap<>(tokens));
        } catch (IOException e) {
            LogUtils.logError("LoginActLogic: failed to store user tokens", e);
            return;
        }
        preferences().putString(USER_TOKENS_KEY, Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP));
    }

    /**
     * Forgets the second factor stored under the key.
     */
    public static void removeUserToken(String key) {
        Map<String, AuthToken> tokens = readUserTokens();
        if (tokens.remove(key) != null) {
            saveUserTokens(tokens);
        }
    }

    /**
     * Logs the active network the login goes over.
     */
    public static void logNetworkInfo(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        if (info == null) {
            LogUtils.logMessage("Login network: none active");
        } else {
            LogUtils.logMessage("Login network: " + info.getTypeName()
                    + (LogUtils.isNotEmptyText(info.getSubtypeName()) ? "/" + info.getSubtypeName() : "")
                    + " connected=" + info.isConnected() + " roaming=" + info.isRoaming());
        }
    }

    /**
     * Keeps only the characters a user name may have: letters, digits and . _ - @
     */
    public static class UsernameCharFilter implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            StringBuilder kept = null;
            for (int i = start; i < end; i++) {
                char c = source.charAt(i);
                boolean allowed = Character.isLetterOrDigit(c) || c == '.' || c == '_' || c == '-' || c == '@';
                if (!allowed && kept == null) {
                    kept = new StringBuilder(source.subSequence(start, i));
                } else if (allowed && kept != null) {
                    kept.append(c);
                }
            }
            // null keeps the source unchanged
            return kept;
        }
    }

    /**
     * Turns typed user names into lower case.
     */
    public static class LowerCaseInputFilter implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            String typed = source.subSequence(start, end).toString();
            String lower = typed.toLowerCase(Locale.US);
            return lower.equals(typed) ? null : lower;
        }
    }
}
