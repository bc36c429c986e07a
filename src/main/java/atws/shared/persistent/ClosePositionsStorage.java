/*
 * Saves and loads custom close-all-positions order settings as one serialized key/value string
 * under a fixed preferences key. Subclasses supply the preferences store through getStore.
 * clearOnLogout is a separate static routine that resets user-related state at logout.
 */
package atws.shared.persistent;

import app.LogUtils;
import atws.shared.util.ViewUtils;
import app.fixmsg.SprdIdsRequest;

import java.util.Map;

/**
 * Storage for custom Close All Position orders settings.
 */
public abstract class ClosePositionsStorage {
    private final KeyValueStorage settings = new KeyValueStorage();

    public void save(Map<String, String> settings) {
        this.settings.replaceAll(settings);
        getStore().putString("close_all_positions_data", this.settings.serialize());
    }

    /**
     * Rereads the store on every call and returns a copy, so edits to the result are not persisted
     * until save is called.
     */
    public Map<String, String> load() {
        String stringWithDefault = getStore().getStringWithDefault("close_all_positions_data", "");
        settings.put(stringWithDefault);
        return settings.copyToMap();
    }

    protected abstract PreferencesWrapper getStore();

    /**
     * Sends the request only when a last user is recorded. It then resets shared messages and
     * dialogs, and clears the current user's state when settings exist.
     */
    public static void clearOnLogout() {
        String lastUser = ViewUtils.getLastUser();

        if (LogUtils.isNotEmpty(lastUser)) {
            SprdIdsRequest.send(" ");
        }

        (SharedPersistentStorage.getInstance()).resetMessagesAndDialogs();
        PersistentSettings settings = UserPersistentStorage.getCurrentUserSettings();
        if (settings != null) {
            settings.clearUserState();
            settings.setLoggedOut(false);
        }
    }
}
