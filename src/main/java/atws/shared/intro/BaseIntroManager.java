/*
 * Shares the lifecycle of an intro list between a per-user manager and an app-wide manager, which
 * differ only in the storage they obtain. The constructor fixes the order: create the list, obtain
 * storage, load saved state into the list, reset states from the last upgrade state, then save.
 * markDone and isPending look intros up by exact id, and markDone persists straight away.
 */
package atws.shared.intro;

import app.LogUtils;

import atws.shared.app.BaseTwsPlatform;
import atws.shared.persistent.AppPreferences;
import atws.shared.persistent.SharedPersistentStorage;
import atws.shared.persistent.UserPersistentStorage;

abstract class BaseIntroManager<ST, I extends IntroList<? extends IntroDescriptor>> {
    private final I items;
    private final ST storage;

    /**
     * Takes its storage from UserPersistentStorage.requireInstance, whose
     * NoUserPersistentStorageException aborts construction of the manager.
     */
    protected static abstract class UserScopedIntroManager<I extends IntroList<? extends IntroDescriptor>> extends BaseIntroManager<UserPersistentStorage, I> {

        UserScopedIntroManager() throws UserPersistentStorage.NoUserPersistentStorageException {
        }

        @Override
        protected UserPersistentStorage createStorage() throws UserPersistentStorage.NoUserPersistentStorageException {
            return createUserStorage();
        }

        protected UserPersistentStorage createUserStorage() throws UserPersistentStorage.NoUserPersistentStorageException {
            return UserPersistentStorage.requireInstance();
        }
    }

    protected static abstract class AppScopedIntroManager<I extends IntroList<? extends IntroDescriptor>> extends BaseIntroManager<SharedPersistentStorage, I> {

        AppScopedIntroManager() throws UserPersistentStorage.NoUserPersistentStorageException {
        }

        @Override
        protected SharedPersistentStorage createStorage() {
            return createAppStorage();
        }

        protected SharedPersistentStorage createAppStorage() {
            return SharedPersistentStorage.getInstance();
        }
    }

    /**
     * The abstract hooks run from this constructor, before subclass field initializers run, so
     * overrides must not rely on values set by those initializers.
     */
    BaseIntroManager() throws UserPersistentStorage.NoUserPersistentStorageException {
        items = createItems();
        storage = createStorage();
        loadItems(storage, items);
        final String lastUpgradeState = AppPreferences.INSTANCE.getLastUpgradeState();
        // isNewUser is true only when the stored upgrade state is non-empty and equals the
        // NEW_USER startup mode name.
        resetStates(LogUtils.isNotEmpty(lastUpgradeState) && BaseTwsPlatform.StartupMode.NEW_USER.name().equals(lastUpgradeState));
        save();
    }

    protected abstract I createItems();

    protected abstract ST createStorage() throws UserPersistentStorage.NoUserPersistentStorageException;

    /**
     * @param isNewUser true when the last upgrade state is the "new user" startup mode
     */
    protected abstract void resetStates(boolean isNewUser);

    protected abstract void loadItems(ST storage, I items);

    public void save() {
        // When createStorage returned null, save does nothing.
        if (storage != null) {
            saveItems(storage, items);
        }
    }

    protected abstract void saveItems(ST storage, I items);

    public I getItems() {
        return items;
    }

    public void markDone(String introId) {
        // Every item with a matching id is marked, so duplicate ids are all marked done. The save
        // runs even when nothing matched.
        for (IntroDescriptor item : items) {
            if (item.getId().equals(introId)) {
                item.setState(IntroDescriptor.IntroState.DONE);
            }
        }
        save();
    }

    /**
     * Returns shouldShow of the first item with this id, and false for an unknown id.
     */
    public boolean isPending(String introId) {
        for (IntroDescriptor item : items) {
            if (item.getId().equals(introId)) {
                return item.shouldShow();
            }
        }
        return false;
    }

}
