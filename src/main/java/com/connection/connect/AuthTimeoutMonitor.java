/*
 * Tracks a deadline for an authentication to finish. One of two sources arms it: the connection
 * thread (level 2) or an unsolicited trigger (level 1). The timeout is the connection's
 * getBackoffLevel value in milliseconds, and time between pause and resume is not counted. Only a
 * level-1 activation arms a Timer that calls onAuthTimeout when the time runs out; a level-2
 * activation only makes isTimedOut report expiry. deactivateAll, onAuthError and
 * resetAuthentication clear the state and cancel any timer.
 */
package com.connection.connect;

import com.connection.util.AppLog;

import java.util.Timer;
import java.util.TimerTask;

public abstract class AuthTimeoutMonitor {
    /**
     * 0 when inactive; otherwise the highest source that activated, 1 for unsolicited or 2 for the
     * connection thread.
     */
    private int activationLevel = 0;
    private long timeoutMillis;
    private long idleMillis;
    private long activatedAt;
    /**
     * Set after every unsolicited call, so a repeat activateUnsolicited passes reset and restarts
     * the deadline even though level 1 is already active.
     */
    private boolean activatedOnce;
    private long pausedAt;
    private Timer timer;

    private String activationSourceName(int source) {
        return source == 2 ? "ConnectionThread" : source == 1 ? "Unsolicited" : "";
    }

    protected abstract void onAuthTimeout();

    /**
     * An auth error ends the wait for the auth to finish.
     */
    public void onAuthError() {
        deactivateAll();
    }

    public com.connection.util.BigBytes getCurrentPublicKey() {
        return com.connection.auth2.AuthenticationHandler.getCurrentPublicKey();
    }

    /**
     * The auth finished: stops waiting for it (the session keeps the secret the auth gave).
     */
    public void resetAuthentication() {
        deactivateAll();
    }

    protected abstract ConnectionLogic getConnection();

    public synchronized void activateFromConnectionThread() {
        activate(2, false);
    }

    public synchronized void activateUnsolicited() {
        activate(1, activatedOnce);
        activatedOnce = true;
    }

    /**
     * A source at or below the current level is skipped unless reset is set, and the level only
     * ever rises here. Example: with level 2 active, an unsolicited reset restarts the clock but
     * keeps level 2, so no timer is armed.
     */
    private void activate(int from, boolean reset) {
        int connectionTimeout = getConnection().getBackoffLevel();
        if (connectionTimeout <= 0) {
            AppLog.logWithFlag("AuthTimeoutMonitor: activate skipped, no timeout specified", true);
        } else if (from <= activationLevel && !reset) {
            AppLog.logWithFlag("AuthTimeoutMonitor: activate skipped, already activated", true);
        } else {
            cancelFuse();
            activatedAt = System.currentTimeMillis();
            // Pause bookkeeping is cleared so that time paused before this activation does not
            // count against the new deadline.
            idleMillis = pausedAt = 0;
            if (from > activationLevel) {
                activationLevel = from;
            }
            this.timeoutMillis = (long) connectionTimeout;
            activatedOnce = false;
            scheduleFuse(this.timeoutMillis);
            AppLog.logWithFlag("AuthTimeoutMonitor: activate with timeout=" + Integer.toString(connectionTimeout) + " (incoming: " + activationSourceName(from) + ", result: " + activationSourceName(activationLevel) + ")", true);
        }
    }

    // The disconnect fuse is only armed for unsolicited activations.
    private void scheduleFuse(long remainingTimeoutMillis) {
        if (activationLevel == 1) {
            AppLog.info("AuthTimeoutMonitor: schedule disconnect fuse in " + remainingTimeoutMillis);
            // Each arm makes a new Timer; activate and pause cancel the previous one before a new
            // one is armed.
            timer = new Timer("AuthTimeout");
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    AuthTimeoutMonitor.this.onAuthTimeout();
                }
            }, remainingTimeoutMillis);
        }
    }

    public void deactivateAll() {
        deactivate(0);
    }

    public void deactivateUnsolicited() {
        deactivate(1);
    }

    public void deactivateConnectionThread() {
        deactivate(2);
    }

    private synchronized void deactivate(int from) {
        // deactivateAll always clears; a source-specific call clears only when that source holds
        // the level, e.g. deactivateUnsolicited is skipped while level 2 is active.
        if (from == 0 || activationLevel == from) {
            activatedAt = 0;
            idleMillis = pausedAt = 0;
            activationLevel = 0;
            cancelFuse();
            AppLog.logWithFlag("AuthTimeoutMonitor: deactivate " + activationSourceName(from), true);
        } else {
            AppLog.logWithFlag("AuthTimeoutMonitor: deactivate skipped", true);
        }
    }

    public void suspend() {
        pause();
    }

    public synchronized void pause() {
        if (pausedAt == 0) {
            pausedAt = System.currentTimeMillis();
        }
        cancelFuse();
        AppLog.logWithFlag("AuthTimeoutMonitor: pause (remaining " + (timeoutMillis >= elapsedMillis() ? timeoutMillis - elapsedMillis() : 0) + ")", true);
    }

    public synchronized void resume() {
        // Does nothing without a prior pause. The paused span moves into idleMillis and, at level
        // 1, the timer is re-armed for what remains, with delay 0 once the deadline has passed.
        if (pausedAt != 0) {
            idleMillis += System.currentTimeMillis() - pausedAt;
            pausedAt = 0;
            long remainingTimeoutMillis = timeoutMillis >= elapsedMillis() ? timeoutMillis - elapsedMillis() : 0;
            scheduleFuse(remainingTimeoutMillis);
            AppLog.logWithFlag("AuthTimeoutMonitor: resume (idle " + idleMillis + ", remaining " + remainingTimeoutMillis + ")", true);
        }
    }

    public synchronized boolean isTimedOut() {
        // activatedAt 0 means inactive, so a skipped or cleared activation never reports a
        // timeout.
        return activatedAt > 0 && elapsedMillis() > timeoutMillis;
    }

    private synchronized void cancelFuse() {
        if (timer != null) {
            AppLog.info("AuthTimeoutMonitor: cancel scheduled disconnect fuse");
            timer.cancel();
            timer = null;
        }
    }

    // Time since activation, not counting paused periods.
    private synchronized long elapsedMillis() {
        long now = System.currentTimeMillis();
        // Example: activated at 0, paused from 3000 to 5000, now 7000 gives 7000 - 2000 = 5000;
        // still paused since 3000, at 4000 it gives 4000 - 1000 = 3000, so the clock stands still
        // while paused.
        return (now - activatedAt) - ((pausedAt > 0 ? now - pausedAt : 0) + idleMillis);
    }
}
