/*
 * Declares the app-wide store: saved credentials and known users with their SSL status, binary and
 * raw data, settings and config maps, token storages for the primary, secondary and default
 * accounts, and a detail header layout state. It extends CommonPersistentStorage with save,
 * commit, flush and load2 entry points.
 */
package atws.shared.persistent;

import atws.shared.app.MiscUrlsChecker;
import atws.shared.ui.DetailHeaderHolder;

import properties.PropertyMap;

import java.util.Map;

public interface PersistentStorage extends CommonPersistentStorage {
    DataAvailabilityPersistentItem validateCredentials(String url, String userName);

    void addUser(long millis, String username, MiscUrlsChecker.SslStatus status);

    void setLayout(DetailHeaderHolder.ExpansionState state);

    void setCredentials(String url, String userName, boolean saveCredentials);

    boolean isUserKnown(String user);

    byte[] loadBinary(String storageName, boolean secured);

    PropertyMap getSettings();

    SslStatusStorage.HostSslStatus findUser(String username);

    void putAll(Map data);

    boolean matchesCredentials(String newUrl, String newUserName);

    void removeUser(String username);

    PropertyMap getConfig();

    void clearAll();

    void saveDialogs();

    void clearSymbolCache();

    void save();

    void load2();

    boolean hasReadOnlyUserName();

    void commit();

    TokenStorage getPrimaryAccount();

    TokenStorage getSecondaryAccount();

    PermanentTokenStorage getAccountList();

    TokenStorage getDefaultAccount();

    void flush();

    String getLastUser();

    void clearUsers();

    Map getAll();

    String getRawData();

    DetailHeaderHolder.ExpansionState getLayout();
}
