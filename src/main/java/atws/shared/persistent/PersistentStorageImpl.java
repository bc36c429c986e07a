package atws.shared.persistent;

import android.content.Context;

import app.LogUtils;

public class PersistentStorageImpl extends SharedPersistentStorage {

    /**
     * A second call only logs; the first instance stays in place.
     */
    public static void init(Context activity) {
        if (getInstance() != null) {
            LogUtils.logFailure("Persistent storage is already initialized!");
        } else {
            setInstance(new PersistentStorageImpl(activity));
        }
    }

    private PersistentStorageImpl(Context applicationContext) {
        super(applicationContext);

        initialize();
    }
}
