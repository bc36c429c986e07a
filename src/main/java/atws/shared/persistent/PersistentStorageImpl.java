/*
 * Owns the single SharedPersistentStorage instance. init builds it from a Context and, if one
 * already exists, logs a failure instead of replacing it. instance() returns it, and clear()
 * destroys it. The constructor calls initialize() right after the superclass constructor.
 */
package atws.shared.persistent;

import android.content.Context;

import app.LogUtils;

public class PersistentStorageImpl extends SharedPersistentStorage {

    public static void init(Context activity) {
        if (getInstance() != null) {
            LogUtils.logFailure("Persistent storage is already initialized!");
        } else {
            setInstance(new PersistentStorageImpl(activity));
        }
    }

    public static SharedPersistentStorage instance() {
        return getInstance();
    }

    /** Drops the storage when the platform stops; a later init creates it again. */
    public static void clear() {
        destroyInstance();
    }

    private PersistentStorageImpl(Context applicationContext) {
        super(applicationContext);

        initialize();
    }
}
