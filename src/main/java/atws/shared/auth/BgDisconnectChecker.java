/*
 * Watches connectivity from a background thread after start. For up to 250 polls it reads the
 * active network, sleeping 200 ms for the first eleven steps and 500 ms after that, and sets a
 * flag when the network reports not connected while BaseTwsPlatform.isCurrentEnabled holds. start
 * replaces any running thread through stop, which interrupts the thread and drops its reference.
 * isDisconnected reads the current thread's flag, so it returns false after stop and until a new
 * thread sets its flag.
 */
package atws.shared.auth;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.ThrottledLogger;

import atws.shared.app.BaseTwsPlatform;

import com.connection.thread.DumpableThread;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs a thread which checks whether the network is still connected or has been disconnected.
 */
public class BgDisconnectChecker {
    private static final ThrottledLogger log = new ThrottledLogger("BgDisconnect: ");
    private NetworkCheckThread checkThread;

    private class NetworkCheckThread extends DumpableThread {
        /**
         * Set once and never cleared. It is read from other threads through isDisconnected, which
         * is why it is atomic.
         */
        private AtomicBoolean disconnected = new AtomicBoolean();
        private final Context context;

        public NetworkCheckThread(Context context) {
            super("isNetworkConnected thread");
            this.context = context;
        }

        @Override
        public void runTarget() {
            log.logInfoFlag("isNetworkConnected thread started", true);
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            int step = 0;
            final int maxSteps = 250;
            // The step limit bounds the run: 11 sleeps of 200 ms plus 239 of 500 ms come to about
            // 122 seconds.
            while (isAlive() && isRunning() && !isInterrupted() && step < maxSteps) {
                log.logInfoFlag("running isNetworkConnected thread: step " + step, true);
                boolean isEnabled = BaseTwsPlatform.isCurrentEnabled();
                NetworkInfo networkInfo = manager.getActiveNetworkInfo();
                // No active network at all ends the check without setting the flag.
                if (networkInfo == null) {
                    log.logInfoFlag("  NO NETWORKS - all disconnected. stop check and exit", true);
                    break;
                }
                boolean connected = networkInfo.isConnected();
                NetworkInfo.State curState = networkInfo.getState();
                NetworkInfo.DetailedState detailedState = networkInfo.getDetailedState();
                if (!connected && isEnabled) {
                    log.logInfoFlag(" networkInfo=" + networkInfo, true);
                    log.logInfoFlag("  isConnected=" + connected + "; networkState=" + curState + "; detailedState=" + detailedState, true);
                    disconnected.set(true);
                    log.logInfoFlag("   DETECTED DISCONNECT IN BACKGROUND. stop check and exit thread", true);
                    break;
                } else {
                    long sleepMSecs = (step > 10) ? 500 : 200;
                    try {
                        Thread.sleep(sleepMSecs);
                    } catch (InterruptedException e) {
                        log.logInfoFlag("isNetworkConnected thread interrupted", true);
                        break;
                    }
                }
                step++;
            }
            log.logInfoFlag("isNetworkConnected thread finished", true);
        }

        public boolean isDisconnected() {
            return disconnected.get();
        }
    }

    public void start(Context context) {
        synchronized (this) {
            stop();
            checkThread = new NetworkCheckThread(context);
            checkThread.start();
        }
    }

    /**
     * Checks outside the lock first and again inside it, so a call with no thread takes no lock.
     */
    public void stop() {
        if (checkThread != null) {
            synchronized (this) {
                if (checkThread != null) {
                    log.logInfoFlag("requested to stop BackgroundDisconnectChecker. interrupting IsNetworkConnectedThread...", true);
                    checkThread.interrupt();
                    checkThread = null;
                }
            }
        }
    }

    public boolean isDisconnected() {
        synchronized (this) {
            return checkThread != null && checkThread.isDisconnected();
        }
    }
}
