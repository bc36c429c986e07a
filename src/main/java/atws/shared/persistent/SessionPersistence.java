package atws.shared.persistent;

/**
 * The persistent (read-only) session as the app-wide storage keeps it: the permanent token and
 * whether a read-only user is stored for it.
 */
public class SessionPersistence {

    private final SharedPersistentStorage storage;

    private SessionPersistence(SharedPersistentStorage storage) {
        this.storage = storage;
    }

    /** Null until the app-wide storage exists. */
    public static SessionPersistence getInstance() {
        SharedPersistentStorage storage = SharedPersistentStorage.getInstance();
        return storage == null ? null : new SessionPersistence(storage);
    }

    public PermanentTokenStorage getAccountList() {
        return storage.getAccountList();
    }

    /** A persistent session is active while a read-only user name is stored. */
    public boolean isActive() {
        return storage.hasReadOnlyUserName();
    }
}
