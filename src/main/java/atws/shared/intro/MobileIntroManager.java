/*
 * Manages the per-user list of intros shown as FYI notifications and serves them as lines to the
 * notification list. While the base constructor runs, resetStates rebuilds pendingIntros from the
 * descriptors that should show now. Later calls mark, remove, reset or clear items and persist the
 * list through user storage. getLines and getUnreadCount read only pendingIntros, which
 * resetStates fills and which removeIntro and markRead adjust.
 */
package atws.shared.intro;

import app.LogUtils;

import app.core.message.AndroidIntroFyi;
import app.core.message.FyiNotification;
import atws.shared.lang.ResourceLookup;
import atws.shared.persistent.UserPersistentStorage;

import com.connection.util.Mapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import s.lookup.LineSource;

public class MobileIntroManager extends BaseIntroManager.UserScopedIntroManager<MobileIntroList> implements LineSource {

    /**
     * Assigned by resetStates during base construction. Because it has no initializer, that value
     * is not overwritten when this class's own construction continues.
     */
    private List<AndroidIntroFyi> pendingIntros;

    public MobileIntroManager() throws UserPersistentStorage.NoUserPersistentStorageException {
    }

    @Override
    protected void resetStates(boolean isNewUser) {
        pendingIntros = new ArrayList<>();
        for (final MobileIntroDescriptor descriptor : getItems()) {

            // An initial intro becomes done or showable, as in the app-wide manager. A showable
            // intro whose reshow interval has passed takes the expired state, which is done by
            // default.
            switch (descriptor.getState()) {
                case STATE_INITIAL:
                    descriptor.setSeen(isNewUser);
                    break;
                case STATE_CAN_BE_SHOWN:
                    descriptor.resetIfExpired();
                    break;
                default:
                    break;
            }

            // The first check schedules a display time for timed intros, and the second rejects
            // those whose new time is still ahead. With delay 5000, the intro is scheduled but not
            // queued. With delay 0, its time equals now and it is queued.
            if (descriptor.shouldShow()) {
                descriptor.scheduleDisplay();
            }

            if (descriptor.shouldShow()) {
                AndroidIntroFyi intro = new IntroNotification(descriptor.getId(),
                        new Date(System.currentTimeMillis()),
                        ResourceLookup.getString(descriptor.getTitleResId()),
                        ResourceLookup.getString(descriptor.getMessageResId()),
                        descriptor.getView());
                // Carries the persisted read flag onto the new notification so it is not counted
                // as unread.
                if (descriptor.isRead()) {
                    intro.setRead(true);
                }
                pendingIntros.add(intro);
            }
        }
    }

    @Override
    protected void loadItems(final UserPersistentStorage storage, final MobileIntroList items) {
        loadList(storage, items);
    }

    @Override
    protected void saveItems(final UserPersistentStorage storage, final MobileIntroList items) {
        saveList(storage, items);
    }

    @Override
    protected MobileIntroList createItems() {
        return createIntroList();
    }


    protected MobileIntroList createIntroList() {
        return new MobileIntroList();
    }

    protected void loadList(UserPersistentStorage storage, MobileIntroList items) {
        storage.loadFyiIntros(items);
    }

    protected void saveList(UserPersistentStorage storage, MobileIntroList items) {
        storage.saveFyiIntros(items);
    }

    @Override
    public boolean markRead(String introId) {
        // Marks the descriptor done and saves, then flags the first pending notification that
        // matches through LogUtils.matches. Returns false when none matches, though the saved
        // descriptor change stays.
        markDone(introId);
        for (AndroidIntroFyi fyi : pendingIntros) {
            if (LogUtils.matches(fyi.getId(), introId)) {
                fyi.setRead(true);
                return true;
            }
        }
        return false;
    }

    public void removeIntro(String introId) {
        // Walks backwards so removals do not skip neighbours, and drops every pending notification
        // with exactly this id. The descriptor itself stays in the list.
        for (int i = pendingIntros.size()-1; i >= 0; i--) {
            AndroidIntroFyi fyi = pendingIntros.get(i);
            if (fyi.getId().equals(introId)) {
                pendingIntros.remove(fyi);
            }
        }
        save();
    }

    public void updateIntros(Mapper<MobileIntroDescriptor, Boolean> updater) {
        boolean changed = false;
        for (MobileIntroDescriptor descriptor : getItems()) {
            // The updater returns true when it changed a descriptor. One save covers all changes,
            // and no save runs when nothing changed.
            if (updater.apply(descriptor)) {
                // Every descriptor is passed to the updater; saves once if any changed.
                changed = true;
            }
        }
        if (changed) save();
    }

    public void clearIntros() {
        // Empties the descriptor list, so the save stores no intros. pendingIntros is left as it
        // is.
        getItems().clear();
        save();
    }

    public void resetIntro(String introId) {
        // Accepts ids with or without the FYI postfix. Matching intros become showable from now
        // but are not added to pendingIntros.
        String id = MobileIntroDescriptor.toStoredId(introId);
        for (MobileIntroDescriptor descriptor : getItems()) {
            if (descriptor.getId().equals(id)) {
                descriptor.setState(IntroDescriptor.IntroState.STATE_CAN_BE_SHOWN);
                descriptor.setDisplayTime(System.currentTimeMillis());
            }
        }
        save();
    }

    @Override
    public List<AndroidIntroFyi> getLines(List<FyiNotification> fyis) {
        // pending intros that are not already contained in the given list
        List<AndroidIntroFyi> ret = pendingIntros;
        if (pendingIntros == null || pendingIntros.size() == 0) {
            ret = Collections.emptyList();
        } else {
            // Copies first so pendingIntros is untouched. Removal relies on the notifications'
            // equals: with pending A and B and fyis containing B, only A is returned.
            ret = new ArrayList<>(ret);
            for (AndroidIntroFyi fyi : pendingIntros) {
                if (fyis.contains(fyi)) ret.remove(fyi);
            }
        }
        return ret;
    }

    @Override
    public int getUnreadCount() {
        int unread = 0;
        // Counts notifications not flagged read, either by markRead or by a stored read flag.
        for (AndroidIntroFyi fyi : pendingIntros) {
            unread += fyi.isRead() ? 0 : 1;
        }
        return unread;
    }
}
