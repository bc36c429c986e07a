/*
 * Keeps incoming bulletins in arrival order, tracks which one is current by server id, and decides
 * when to refresh the screen and when to pop up an unread popup bulletin. Server callbacks, expiry
 * timers, reset, loading of read state and shutdown all go through BaseTwsPlatform.post before
 * touching the list, so those changes happen in the posted context rather than on the caller's
 * thread. Read state lives in a ReadBulletinsData that is loaded from and saved to the current
 * user's persistent settings. An attached BulletinListener receives the bulletin to show. While no
 * listener is attached, new popup bulletins become current and the newest unread popup is shown as
 * a dialog on the current activity after a 500 ms debounce.
 */
package atws.shared.bulletin;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

import app.LogUtils;
import app.ObjectVector;
import app.Filter;
import app.TimerThread;
import app.fixmsg.Bulletin;

import atws.shared.activity.base.StatefulActivityBinder;
import atws.shared.activity.login.LoginDialogHost;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.app.WorkerSubsystem;
import atws.shared.app2.ComponentLocator;
import atws.shared.persistent.PersistentSettings;
import atws.shared.persistent.UserPersistentStorage;

import java.util.HashMap;
import java.util.Map;

import pricing.TradingControl;

/**
 * The only path that adds bulletins is onBulletin, which calls register inside a posted runnable.
 */
public class BulletinsHandler implements app.fixmsg.BulletinListener {

    /**
     * findAdjacent treats only NEXT as a step forward; PREVIOUS, START and STOP all step back one
     * index.
     */
    public static enum Direction {
        PREVIOUS, NEXT, START, STOP
    }

    /**
     * Assigned by the runnable the constructor posts, so it is bound to that thread's Looper and
     * stays null until that runnable has run; schedulePopup posts through it.
     */
    private Handler m_handler;
    // never equal to any possible bulletin ID.
    private int m_currentId = Integer.MIN_VALUE;
    /**
     * Server id of the first bulletin registered since the last reset, with 0 meaning none yet; it
     * changes only when a lower id arrives, which also clears the list and read state.
     */
    private int m_lastServerId;

    /**
     * When non-null a bulletin view is attached: navigate only works then, and popup dialogs and
     * auto-selecting newly arrived popups are suppressed.
     */
    private BulletinListener m_listener;

    /**
     * Starts with nothing marked read until loadPersistent swaps in the stored copy.
     */
    private ReadBulletinsData m_readData = new ReadBulletinsData("");

    /**
     * Runs on m_handler and shows the newest unread popup, unless the current activity opts out by
     * implementing BulletinPopupBlocker.
     */
    private final Runnable m_popupRunnable = new Runnable() {
        @Override
        public void run() {
            Activity act = m_activityProvider.getActivity();
            if (!(act instanceof BulletinPopupBlocker)) {
                // findPopupIndex yields a server id, not a list index, and -1 when nothing
                // qualifies.
                int popupId = findPopupIndex();
                if (popupId > -1) {
                    showPopupDialog(act, popupId);
                }
            }
        }
    };

    /**
     * Recomputed for each incoming bulletin: true only if it is an unread popup. It gates
     * schedulePopup.
     */
    private boolean m_showPopup;

    /**
     * Bulletins in arrival order; navigation and resolveIndex work on indexes into this list.
     */
    private final ObjectVector m_bulletins = new ObjectVector();
    /**
     * Timers for pending resolution removals, kept so shutdown can cancel them and remove their
     * bulletins at once.
     */
    private final Map<TimerThread, ExpirationTask> m_expirationTasks = new HashMap<TimerThread, ExpirationTask>();
    private final StatefulActivityBinder<Activity> m_activityProvider;

    public BulletinsHandler(StatefulActivityBinder<Activity> activityProvider) {
        m_activityProvider = activityProvider;
        BaseTwsPlatform.post(new Runnable() {
            @Override
            public void run() {
                m_handler = new Handler();
            }
        });
    }

    /**
     * True when an item exists at the next higher index, via findAdjacent(NEXT); hasNext checks
     * the next lower index.
     */
    public boolean hasPrevious() {
        return findAdjacent(Direction.NEXT) != null;
    }

    public boolean hasNext() {
        return findAdjacent(Direction.PREVIOUS) != null;
    }

    public boolean hasBulletins() {
        return m_bulletins.size() > 0;
    }

    public int getCount() {
        return m_bulletins.size();
    }

    private void setCurrentId(int currentId) {
        m_currentId = currentId;
    }

    public void setListener(BulletinListener listener) {
        m_listener = listener;
    }

    public boolean hasNoVisibleBulletin() {
        // An empty list short-circuits; otherwise this is true when every bulletin is already
        // read.
        return (m_bulletins.size() == 0) || findVisibleIndex() < 0;
    }

    /**
     * An unread popup wins over unread regular bulletins, and the lowest index of each kind is
     * taken. For example, [regular unread, popup read, popup unread] gives 2; without that unread
     * popup it would give 0. Returns -1 when everything is read.
     */
    public int findVisibleIndex() {
        Bulletin b;
        int recentIdx = -1;
        int popupIdx = -1;
        for (int i = 0, len = m_bulletins.size(); i < len; i++) {
            b = (Bulletin) m_bulletins.get(i);
            if (!m_readData.isUnread(b)) {
                continue;
            }
            if (b.isPopup()) {
                popupIdx = i;
                break;
            }
            if (recentIdx == -1) {
                recentIdx = i;
            }
        }
        return popupIdx != -1 ? popupIdx : recentIdx;
    }

    public int countVisible() {
        int count = 0;
        for (int i = m_bulletins.size() - 1; i > -1; i--) {
            Bulletin b = (Bulletin) m_bulletins.get(i);
            if (m_readData.isUnread(b)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Matches on the boxed server id via LogUtils.equals, so register can drop duplicates.
     */
    private boolean containsId(final Integer id) {
        int idx = m_bulletins.indexWhere(new Filter() {

            @Override
            public boolean accept(Object x) {
                Bulletin bulletin = (Bulletin) x;
                return LogUtils.equals(bulletin.getServerId(), id);
            }
        });
        return (idx >= 0);
    }

    public int getCurrentIndex() {
        return resolveIndex(false);
    }

    /**
     * With preferVisible, the first visible bulletin (see findVisibleIndex) becomes current;
     * otherwise only a positive m_currentId is looked up. Inside the first branch any miss falls
     * back to index 0, even on an empty list, so callers must bound-check. Outside it the result
     * is 0 for a non-empty list or -1. Example: current id 42 absent from the list gives 0.
     */
    protected int resolveIndex(boolean preferVisible) {
        int idx = -1;
        if (preferVisible || (m_currentId >= 0 && m_bulletins.size() != 0)) {
            if (preferVisible && !hasNoVisibleBulletin()) {
                idx = findVisibleIndex();
                if (idx >= 0) {
                    // Side effect: the visible bulletin becomes the current one.
                    m_currentId = ((Bulletin) m_bulletins.get(idx)).getServerId();
                }
            }
            if (idx < 0 && m_currentId > 0) {
                idx = m_bulletins.indexWhere(new Filter() {
                    @Override
                    public boolean accept(Object object) {
                        final Bulletin bulletin = (Bulletin) object;
                        return LogUtils.equals(bulletin.getServerId(), m_currentId);
                    }
                });
            }
            idx = idx >= 0 ? idx : 0;
        } else {
            if (m_bulletins.size() > 0) {
                idx = 0;
            }
        }
        return idx;
    }

    /**
     * Negative ids are rejected up front. A hit also makes that bulletin current; a miss leaves
     * the current id untouched.
     */
    public Bulletin getById(int id) {
        Bulletin result = null;
        if (id >= 0) {
            final int finalId = id;
            int idx = m_bulletins.indexWhere(new Filter() {
                @Override
                public boolean accept(Object obj) {
                    Bulletin candidate = (Bulletin) obj;
                    return candidate.getServerId() == finalId;
                }
            });
            if (idx > -1) {
                m_currentId = id;
                result = (Bulletin) m_bulletins.get(idx);
            }
        }
        return result;
    }

    /**
     * Does nothing without a listener. On success the adjacent bulletin becomes current and goes
     * to the listener; the activity is refreshed either way.
     */
    public void navigate(Direction direction) {
        BulletinListener listener = m_listener;
        if (listener != null) {
            Bulletin item = findAdjacent(direction);
            if (item != null) {
                setCurrentId(item.getServerId().intValue());
                listener.onBulletin(item);
            } else {
                LogUtils.err("Bulletins Handler: 'Show next/prev' failed since bulletin is null.");
            }
            notifyActivity();
        }
    }

    /**
     * Steps one index from getCurrentIndex, which falls back to 0 for an unknown current id.
     * Returns null past either end or on an empty list.
     */
    private Bulletin findAdjacent(Direction direction) {
        Bulletin result = null;
        int idx = getCurrentIndex();
        if (idx >= 0) {
            if (direction == Direction.NEXT) {
                idx++;
            } else {
                idx--;
            }
            if (idx >= 0 && idx < m_bulletins.size()) {
                result = (Bulletin) m_bulletins.get(idx);
            }
        }
        return result;
    }

    @Override
    public void onBulletin(final Bulletin bulletin) {
        // The list is only changed inside this posted runnable.
        BaseTwsPlatform.post(new Runnable() {
            @Override
            public void run() {
                register(bulletin);
                notifyListener();
                // register already called schedulePopup with the previous flag; the flag is
                // recomputed here, and notifyActivity schedules again using it.
                m_showPopup = bulletin.isPopup() && m_readData.isUnread(bulletin);
                notifyActivity();
            }
        });
    }

    private void notifyListener() {
        if (m_listener != null) {
            m_listener.onBulletin(getCurrent());
        }
    }

    private void register(Bulletin bulletin) {
        Integer serverId = bulletin.getServerId();
        // Bulletins without a valid server id, or already present, are logged and dropped.
        if (!bulletin.hasServerId()) {
            LogUtils.log("Bulletins Handler: " + bulletin + " igored since wrong msg server ID=" + serverId);
            return;
        }
        if (containsId(serverId)) {
            LogUtils.log("Bulletins Handler: " + bulletin + " igored since already registered in system.");
            return;
        }
        // The baseline changes only on the first bulletin or when a lower id arrives; a lower id
        // is taken as a restarted sequence, so list and read state are wiped. Example: after 50, a
        // 60 keeps the baseline at 50, while a 3 clears everything and makes 3 the baseline.
        if (m_lastServerId == 0) {
            m_lastServerId = serverId;
        } else if (m_lastServerId > serverId) {
            m_bulletins.clear();
            m_readData.clear();
            m_lastServerId = serverId;
        }
        // An exchange-specific bulletin replaces the first stored bulletin with the same exchanges
        // value; remove also marks the old one read and moves the selection off it.
        if (bulletin.hasSpecificExchanges()) {
            if (LogUtils.extLogEnabled()) {
                LogUtils.log("Bulletins Handler: is received exch. specific " + bulletin);
            }
            Bulletin old = null;
            String exchanges = bulletin.getExchanges();
            for (int i = 0; i < m_bulletins.size(); i++) {
                Bulletin b = (Bulletin) m_bulletins.get(i);
                if (LogUtils.equals(b.getExchanges(), exchanges)) {
                    old = b;
                    break;
                }
            }
            if (old != null) {
                if (LogUtils.extLogEnabled()) {
                    LogUtils.log("Bulletins Handler: exch. specific " + bulletin + " replaced " + old);
                }
                remove(old);
            }
            if (bulletin.isResolution()) {
                if (LogUtils.extLogEnabled()) {
                    LogUtils.log("Bulletins Handler: FINAL exch. specific " + bulletin + " will be removed in 10 minutes.");
                }
                // Resolution bulletins expire after 600 * 1000 ms, that is ten minutes; the timer
                // is kept in m_expirationTasks so shutdown can cancel it.
                ExpirationTask task = new ExpirationTask(bulletin);
                TimerThread timer = TimerThread.startTimer("Exch_Resolution_Bulletin_Remover", 600 * 1000L, task);
                m_expirationTasks.put(timer, task);
            }
        }
        // Both kinds are appended at the end; a popup also becomes current when no listener is
        // attached.
        if (bulletin.isPopup()) {
            if (LogUtils.extLogEnabled()) {
                LogUtils.debug("Bulletins Handler:  added to top 'popup' " + bulletin);
            }
            m_bulletins.add(bulletin);
            if (m_listener == null) {
                setCurrentId(serverId);
            }
        } else {
            m_bulletins.add(bulletin);
        }
        schedulePopup();
    }

    /**
     * Marks the bulletin read first. If it is current, the selection is moved while it is still in
     * the list, so its neighbours can be found: the higher index first, else the lower one, else
     * no current.
     */
    private void remove(Bulletin bulletin) {
        markAsRead(bulletin);
        if (TradingControl.isLoginPending()) {
            LogUtils.log("Bulletins Handler:  remove bulletin ID=" + bulletin.getServerId() + "/ current ID=" + m_currentId);
        }
        // navigate does nothing without a listener. In that case the removed id stays current, and
        // later lookups fall back to index 0.
        if (m_currentId == bulletin.getServerId().intValue()) {
            int id = m_currentId;
            if (hasPrevious()) {
                navigate(Direction.NEXT);
                Bulletin prev = getCurrent();
                if (LogUtils.extLogEnabled()) {
                    LogUtils.debug("Current with ID='" + id + "' has been removed and replaced by next with id=" + (prev != null ? prev.getServerId() : "none"));
                }
            } else {
                if (hasNext()) {
                    navigate(Direction.PREVIOUS);
                    Bulletin next = getCurrent();
                    if (LogUtils.extLogEnabled()) {
                        LogUtils.debug("Current with ID='" + id + "' has been removed and replaced by previous with id=" + (next != null ? next.getServerId() : "none"));
                    }
                } else {
                    m_currentId = Integer.MIN_VALUE;
                }
            }
        }
        m_bulletins.remove(bulletin);
        if (TradingControl.isLoginPending()) {
            LogUtils.log("Bulletins Handler: " + bulletin + " has been removed.");
        }
    }

    /**
     * Acts only when the read state actually changed: it refreshes the activity, saves read state
     * and posts Bulletin.showPopup to the worker subsystem. A second call for the same bulletin
     * does nothing.
     */
    public void markAsRead(final Bulletin bulletin) {
        if (m_readData.markRead(bulletin)) {
            notifyActivity();
            savePersistent();
            WorkerSubsystem.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    Bulletin.showPopup(bulletin);
                }
            });
        }
    }

    /**
     * Fired by a TimerThread. run re-posts the removal so it goes through BaseTwsPlatform like
     * other list changes; cancelExpiryTasks calls removeBulletin directly.
     */
    private class ExpirationTask implements Runnable {

        private final Bulletin m_bulletin;

        private ExpirationTask(Bulletin bulletin) {
            m_bulletin = bulletin;
        }

        @Override
        public void run() {
            BaseTwsPlatform.post(new Runnable() {
                @Override
                public void run() {
                    removeBulletin();
                    notifyListener();
                }
            });
        }

        private void removeBulletin() {
            remove(m_bulletin);
        }
    }

    public Bulletin getCurrent() {
        return getCurrentOrFirst(false);
    }

    /**
     * Takes the index from resolveIndex and bound-checks it. If that yields nothing, the first
     * bulletin is taken and made current. Returns null only for an empty list.
     */
    public Bulletin getCurrentOrFirst(boolean preferVisible) {
        int idx = resolveIndex(preferVisible);
        Bulletin res = null;
        if (idx >= 0 && idx < m_bulletins.size()) {
            res = (Bulletin) m_bulletins.get(idx);
        }
        if (res == null) {
            if (m_bulletins.size() > 0) {
                res = (Bulletin) m_bulletins.get(0);
                setCurrentId(res.getServerId());
            } else {
                LogUtils.err("Bulletins Handler: Dialog has been opened without any Bulletin");
            }
        }
        return res;
    }

    /**
     * Clears the list, current id, baseline and in-memory read state in a posted runnable; reset
     * itself does not call savePersistent.
     */
    public void reset() {
        BaseTwsPlatform.post(new Runnable() {
            @Override
            public void run() {
                m_bulletins.clear();
                m_currentId = Integer.MIN_VALUE;
                m_lastServerId = 0;
                m_readData.clear();
                notifyActivity();
            }
        });
    }

    /**
     * Cancels each timer and removes its bulletin right away instead of waiting out the ten
     * minutes.
     */
    private void cancelExpiryTasks() {
        for (TimerThread timerThread : m_expirationTasks.keySet()) {
            timerThread.cancel();
            ExpirationTask task = m_expirationTasks.get(timerThread);
            if (task != null) {
                task.removeBulletin();
            }
        }
        m_expirationTasks.clear();
    }

    public void loadPersistent() {
        BaseTwsPlatform.post(new Runnable() {
            @Override
            public void run() {
                readPersistent();
            }
        });
    }

    /**
     * Without current user settings, the existing in-memory read state is kept.
     */
    private void readPersistent() {
        final PersistentSettings settings = UserPersistentStorage.current();
        if (settings != null) {
            m_readData = settings.getReadBulletins();
            LogUtils.trace("Bulletins read data from persistent:" + m_readData, true);
        } else {
            LogUtils.trace("Bulletins read data omitted from persistent!", true);
        }
    }

    /**
     * Order matters: expiring bulletins are removed and marked read before read state is saved,
     * and reset then posts the clearing as a further runnable.
     */
    public void shutdown() {
        BaseTwsPlatform.post(new Runnable() {
            @Override
            public void run() {
                cancelExpiryTasks();
                savePersistent();
                reset();
            }
        });
    }

    private void savePersistent() {
        final PersistentSettings pi = UserPersistentStorage.current();
        if (pi != null) {
            pi.setReadBulletins(m_readData);
        }
    }

    /**
     * Skipped when there is no activity or the activity is a login screen. A BulletinHost rebuilds
     * its bulletin section from this handler, and then a popup is scheduled if one is pending.
     */
    public void notifyActivity() {
        Activity act = m_activityProvider.getActivity();
        if (act != null && !(act instanceof LoginDialogHost)) {
            if (act instanceof BulletinHost) {
                ((BulletinHost) act).createSection(this);
            }
            schedulePopup();
        }
    }

    /**
     * Removing the pending runnable before posting restarts the 500 ms delay, so a burst of calls
     * collapses into one popup check.
     */
    private void schedulePopup() {
        if (m_showPopup) {
            m_handler.removeCallbacks(m_popupRunnable);
            m_handler.postDelayed(m_popupRunnable, 500);
        }
    }

    /**
     * Scans from the newest end and returns the server id of the last-arrived unread popup, or -1.
     */
    private int findPopupIndex() {
        for (int i = m_bulletins.size() - 1; i > -1; i--) {
            Bulletin bulletin = (Bulletin) m_bulletins.get(i);
            if (m_readData.isUnread(bulletin) && bulletin.isPopup()) {
                return bulletin.getServerId();
            }
        }
        return -1;
    }

    /**
     * Acts only when an activity exists and no listener is attached. The dialog is shown only on
     * an AppCompatActivity, under the tag PopupBulletin.
     */
    private void showPopupDialog(Activity activity, int bulletinId) {
        LogUtils.log("Show bulletin dialog. Activity:" + activity + " " + (m_listener == null));
        if (activity != null && m_listener == null) {
            if (bulletinId > -1) {
                if (activity instanceof AppCompatActivity) {
                    Bundle args = new Bundle();
                    args.putInt("atws.act.order.orderId", bulletinId);
                    ComponentLocator.getFyiHost().createBulletinDialog().show(((AppCompatActivity) activity).getSupportFragmentManager(), "PopupBulletin");
                }
            }
            notifyActivity();
        }

    }
}
