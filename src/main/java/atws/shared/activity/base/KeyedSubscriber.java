/*
 * Holds a key and parameter for a subscription and ties subscribing to start and stop. start marks
 * the object started and, if a key is set, calls onSubscriptionChanged. stop clears started and,
 * while subscribed, passes the current key to doSubscribe. Keys set while stopped are kept and
 * used at the next start.
 */
package atws.shared.activity.base;

import android.app.Activity;

import app.LogUtils;
import atws.activity.base.DialogFragmentHost;

/**
 * Utility abstract class for objects that could be client of some sort of data subscriptions.
 * It's handling start/stop activity states, so clients to track only data changes
 */
public abstract class KeyedSubscriber<T extends Activity, Key, Param> {

    private boolean started = false;
    private boolean subscribed = false;
    private Key m_key;
    private Param m_param;

    public Key getKey() {
        return m_key;
    }

    public Param getParam() {
        return m_param;
    }

    public void setKeyAndParam(Key  key, Param prop) {
        m_key = key;
        m_param = prop;
    }

    public boolean isSubscribed() {
        return subscribed;
    }

    public abstract void onActivityBound(T activity);

    public void onActivityStart(DialogFragmentHost activity) {
    }

    public void onActivityStop(DialogFragmentHost activity) {
    }

    public abstract void onActivityUnbound(T activity);

    /**
     * Null keys are ignored, as is the current key while already subscribed. A new key while
     * subscribed calls onSubscriptionChanged directly, with no doSubscribe for the old key.
     */
    public void updateAndSubscribe(Key cid, Param prop) {
        if (cid == null || (LogUtils.isEqual(cid, m_key) && subscribed)) {
            return;
        }
        m_key = cid;
        m_param = prop;
        if (started) {
            subscribed = true;
            onSubscriptionChanged();
        }
    }

    protected abstract void onSubscriptionChanged();

    public void subscribe(Key key) {
        unsubscribe(key, false);
    }

    /**
     * With clear true the stored key and param are dropped first, so the next start subscribes
     * nothing, and a key mismatch is logged only when not clearing. doSubscribe receives the
     * passed key, not the stored one.
     */
    public void unsubscribe(final Key key, boolean clear) {
        if (clear) {
            m_key = null;
            m_param = null;
        }

        if (subscribed) {
            if (!clear && !LogUtils.isEqual(key, m_key)) {
                LogUtils.logFailure("Attempt to unsubscribe with wrong key! Curr:" + m_key + " uns:" + key);
            }
            doSubscribe(key);
            subscribed = false;
        }
    }

    protected abstract void doSubscribe(Key key);

    public void start() {
        started = true;
        updateAndSubscribe(m_key, m_param);
    }

    public void stop() {
        started = false;
        subscribe(m_key);
    }
}
