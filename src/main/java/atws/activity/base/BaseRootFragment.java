package atws.activity.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import app.LogUtils;

import atws.shared.activity.base.BaseSubscription;
import atws.shared.persistent.PersistentSettings;
import atws.shared.persistent.UserPersistentStorage;

/**
 * Base class for root fragments. On creation the fragment's type is saved as the last active fragment.
 */
public abstract class BaseRootFragment<T extends BaseSubscription<?>> extends BaseFragment<T> {

    @Override
    protected void initFragment(Bundle savedInstanceState) {
        // Every root fragment records itself as the last active one as soon as it is created.
        saveLastActiveFragment(getClass());
    }

    /**
     * Saves specified fragment's type as the last active fragment
     */
    public static void saveLastActiveFragment(Class<? extends Fragment> fragmentClass) {
        PersistentSettings persistentSettings = UserPersistentStorage.getSettings();

        // Without user settings nothing is saved and the call does nothing.
        if (persistentSettings != null) {
            LogUtils.logValue("saving last Active fragment: " + fragmentClass, true);
            persistentSettings.setLastActiveFragment(fragmentClass);
        }
    }
}
