/*
 * Sets up per-user storage once a login is in place, and keeps the record of users who have logged
 * in before. requestInit marks work as pending, and initIfNeeded does it only while the client is
 * logged in, so a request made before login runs on a later initIfNeeded call. The static helpers
 * decide from stored state and an old paper config file whether a login is new, and record a
 * login, with its paper or alias name, as known.
 */
package atws.shared.activity.watchlistsync;

import android.content.Context;

import app.LogUtils;
import app.StringUtils;

import atws.shared.activity.base.ConfigMigrationState;
import atws.shared.app.BaseClient;
import atws.shared.persistent.KnownUserStorage;
import atws.shared.persistent.PersistentStorageImpl;
import atws.shared.persistent.SharedPersistentStorage;
import atws.shared.persistent.UserPersistentStorage;

import com.connection.auth2.AuthenticationHandler;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import app.login.UserCredentials;

public class UserStorageInitializer {
    private final Context context;
     private final BaseClient loginState;
     /**
      * Set by requestInit and cleared by the first initIfNeeded that runs while logged in, so each
      * request initializes storage at most once.
      */
     private final AtomicBoolean pending = new AtomicBoolean();

     public UserStorageInitializer(BaseClient loginState, Context context) {
         this.loginState = loginState;
         this.context = context;
     }

     public void requestInit() {
         pending.set(true);
         initIfNeeded();
     }

     public void initIfNeeded() {
         if (loginState.isLoggedIn()) {
            // The flag is cleared before the work, so an empty client name is only logged and is
            // not retried until requestInit is called again.
            if (pending.getAndSet(false)) {
                String encryptedClientName = loginState.getEncryptedClientName();
                if (LogUtils.isNotEmpty(encryptedClientName)) {
                    UserPersistentStorage.initialize(StringUtils.obfuscate(encryptedClientName), context);
                } else {
                    LogUtils.logFailure("UserStorageInitializer: failed to initialize user specific storage with loginParameters ="
                            + loginState.getLoginParameters());
                }
            }
         }
     }

    // Decides whether new config files are needed; a user not yet known still counts as known
    // when an old paper config file exists for the id.
    public static boolean isFirstTimeUser(UserCredentials credentials) {
        boolean firstTimeUser;
        // Selectable non-demo credentials are judged only by stored persistent items: an empty
        // list means a first-time user.
        if (UserCredentials.isSelectable(credentials) && !UserCredentials.isDemoCredential(credentials)) {
            firstTimeUser = LogUtils.isEmptyList(PersistentStorageImpl.getInstance().getItems());
            if (LogUtils.isRecording()) {
                LogUtils.logMessage(String.format("UserStorageInitializer.first-time-user: old demo login - detected '%s' user.",
                        firstTimeUser ? "first time" : "known"));
            }
        } else {
            // Other credentials are looked up in the known-user list by the demo login for demo
            // credentials and by the login otherwise.
            String id = UserCredentials.isDemoCredential(credentials) ? credentials.getDemoLogin() : credentials.getLogin();
            firstTimeUser = PersistentStorageImpl.getInstance().isUnknownUser(new KnownUserStorage.KnownUser(id));
            if (!firstTimeUser) {
                if (LogUtils.isRecording()) {
                    LogUtils.logMessage(String.format("UserStorageInitializer.first-time-user: detected known '%s' user %s.",
                            UserCredentials.isSelectable(credentials) ? "demo" : "prod", !AuthenticationHandler.isEnabled() ? "" : id));
                }
            } else {
                String obsId = StringUtils.obfuscate(id);
                String paperConfigPath = ConfigMigrationState.getPaperConfigPath(obsId);
                File paperConfig = new File(paperConfigPath);
                firstTimeUser = !paperConfig.exists();
                LogUtils.logMessage(
                        String.format("UserStorageInitializer.first-time-user: old checking by file - detected '%s' user %s.",
                                firstTimeUser ? "first time" : "known", !AuthenticationHandler.isEnabled() ? "" : id));
            }
        }
        return firstTimeUser;
    }

    public static void saveUserAsKnown(UserCredentials credentials) {
        if (credentials == null) {
            LogUtils.logFailure("UserStorageInitializer.first-time-user: failed due UserCredentials is null.");
            return;
        }
        // Demo credentials are saved under the demo login alone. Others are saved under the login
        // plus the paper user name when set, or else the alias name when set; the paper name wins
        // over the alias.
        KnownUserStorage.KnownUser knownUser;
        if (UserCredentials.isDemoCredential(credentials)) {
            knownUser = new KnownUserStorage.KnownUser(credentials.getDemoLogin());
        } else {
            String userMail = credentials.getLogin();
            String paperUser = credentials.getPaperUserName();
            String alias = credentials.getUserNameFromAlias();
            if (LogUtils.isNotEmpty(paperUser)) {
                knownUser = new KnownUserStorage.KnownUser(userMail);
                knownUser.addLogin(paperUser);
            } else if (LogUtils.isNotEmpty(alias)) {
                knownUser = new KnownUserStorage.KnownUser(userMail);
                knownUser.addLogin(alias);
            } else {
                knownUser = new KnownUserStorage.KnownUser(userMail);
            }
        }
        // The saved pair is logged only when AuthenticationHandler is enabled.
        if (AuthenticationHandler.isEnabled()) {
            LogUtils.logValue("UserStorageInitializer.saveUserAsKnown:first-time-user saving user's pair " + knownUser, true);
        }
        SharedPersistentStorage.getInstance().addKnownUser(knownUser);
    }
}
