/*
 * Manages the app-wide intro list, which is kept in shared storage instead of per-user storage.
 * The base constructor creates the list, loads it through addNewIntro, resets states and saves.
 * Saving goes through saveNewIntro. updateSeenIds marks each intro as done or re-showable from a
 * list of seen ids, then persists the result at once.
 */
package atws.shared.intro;

import app.LogUtils;

import atws.shared.persistent.SharedPersistentStorage;
import atws.shared.persistent.UserPersistentStorage;

import java.util.List;

public class AppIntroManager extends BaseIntroManager.AppScopedIntroManager<AppIntroList> {

    public AppIntroManager() throws UserPersistentStorage.NoUserPersistentStorageException {
    }

    @Override
    protected AppIntroList createItems() {
        return createIntroList();
    }

    protected AppIntroList createIntroList() {
        return new AppIntroList();
    }

    protected void loadList(final SharedPersistentStorage storage, final AppIntroList items) {
        storage.addNewIntro(items);
    }

    protected void saveList(SharedPersistentStorage storage, AppIntroList items) {
        storage.saveNewIntro(items);
    }

    /**
     * Only intros still in the initial state change: a new user has them marked done, and anyone
     * else has them marked showable. Loaded states are kept.
     */
    @Override
    protected void resetStates(boolean isNewUser) {
        for (final IntroDescriptor item : getItems()) {
            switch (item.getState()) {
                case STATE_INITIAL:
                    item.setSeen(isNewUser);
                    break;
                default:
            }
        }
    }

    @Override
    protected void loadItems(final SharedPersistentStorage storage, final AppIntroList items) {
        loadList(storage, items);
    }

    @Override
    protected void saveItems(final SharedPersistentStorage storage, final AppIntroList items) {
        saveList(storage, items);
    }

    /**
     * A descriptor is done if any seen id matches its id through LogUtils.matches. Otherwise it
     * becomes showable with a display time of zero, so shouldShow does not wait on a time. An
     * empty list makes every intro showable, and one save follows.
     */
    public void updateSeenIds(final List<String> seenIds) {
        for (IntroDescriptor descriptor : getItems()) {
            final String descriptorId = descriptor.getId();
            boolean hasSeen = false;
            for (String seenId : seenIds) {
                if (LogUtils.matches(descriptorId, seenId)) {
                    hasSeen = true;
                    break;
                }
            }
            descriptor.setState(hasSeen ? IntroDescriptor.IntroState.DONE : IntroDescriptor.IntroState.STATE_CAN_BE_SHOWN);
            if (!hasSeen) descriptor.setDisplayTime(0L);
        }
        save();
    }
}
