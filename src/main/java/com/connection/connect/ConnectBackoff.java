/*
 * Computes reconnect delays that grow with the number of failed attempts, counted from when the
 * last socket was opened, plus a socket timeout for each attempt. Callers record each opening with
 * markSocketOpen and raise or reset the attempt count. getWaitTime draws a randomized delay from
 * that state, while getNextWaitTime and computeTimeout give the largest delay for a chosen
 * attempt. Time already spent since the opening is subtracted, so a socket that failed late needs
 * a shorter wait.
 */
package com.connection.connect;

import com.connection.util.AppLog;

import java.util.Calendar;
import java.util.Date;
import java.util.Random;

public abstract class ConnectBackoff {
    private static final Random random = new Random();
    private static final Calendar calendar = Calendar.getInstance();

    /**
     * Base delay in seconds, indexed by attempt; attempts past the end of the table stay at 60.
     */
    private static final int[] baseSeconds = new int[]{
            0, 0, 5, 15, 30, 50, 60};

    /**
     * Seconds by attempt, capped at the last entry: 20 for attempts 0 and 1, and 30 from attempt 2
     * on.
     */
    private static final int[] socketTimeoutSeconds = new int[]{
            20, 20, 30};

    private int attempt;
    /**
     * Stays 0 until markSocketOpen runs; until then the elapsed time exceeds any timeout, so the
     * wait is 0 and the log shows UNKNOWN.
     */
    private long lastSocketOpen = 0;

    public int getAttempt() {
        return attempt;
    }
    public void markSocketOpen() {
        lastSocketOpen = System.currentTimeMillis();
        AppLog.logWithFlag("Opening socket:" + lastSocketOpen, true);
    }
    public void increaseAttempt() {
        attempt++;
        AppLog.logWithFlag("Timeout attempt increased:" + attempt, true);
    }
    public void resetAttempt() {
        attempt = 0;
        AppLog.logWithFlag("Timeout attempt reset:" + attempt, true);
    }

    /**
     * Example with attempt 3, k 1 and 10 s since the socket opened: base is 15 and range 15, so
     * timeout is 17000 ms plus up to 15000 ms and the wait is 7 to 22 s. Attempt 0 gives a wait of
     * 0, and k must not be 0.
     */
    public long getWaitTime(int k) {
        long now = System.currentTimeMillis();
        long delta = now - lastSocketOpen;

        int base = 0;
        int range = 0;
        long timeout = 0;

        if (attempt > 0) {
            base = baseDelayFor(attempt);
            range = jitterFor(attempt);

            timeout = 1000 * (base + 2) + (long) (1000 * range * random.nextDouble());
            timeout /= k;
        }
        long nextWaitTime = Math.max(0, timeout - delta);

        int socketTimeout = getSocketTimeout();

        calendar.setTime(new Date(lastSocketOpen));
        String lastSktOpen = lastSocketOpen == 0 ? "UNKNOWN" : formatTime(calendar);

        calendar.setTime(new Date(now + nextWaitTime));
        String nextConnectAt = formatTime(calendar);

        StringBuffer logMessage = new StringBuffer("Timeout: N=");
        logMessage.append(attempt);
        logMessage.append(";lastSocketOpen=").append(lastSktOpen);
        logMessage.append(";base=").append(base);
        logMessage.append(";range=").append(range);
        logMessage.append(";timeout=").append(timeout);
        logMessage.append(";k=").append(k);
        logMessage.append(";wait=").append(nextWaitTime).append(" ms");
        logMessage.append(" nextConnect at:" + nextConnectAt);
        logMessage.append(";socketTimeout=").append(socketTimeout);
        AppLog.logWithFlag(logMessage.toString(), true);

        return nextWaitTime;
    }

    public long getNextWaitTime(int nextAttempt, int k) {
        long currentTime = System.currentTimeMillis();
        long timeFormSocket = currentTime - lastSocketOpen;

        // Uses the full jitter range instead of a random share, so this is the longest wait
        // getWaitTime can produce for that attempt count.
        long timeout = computeTimeout(nextAttempt, k);

        long nextWaitTime = Math.max(0, timeout - timeFormSocket);

        if (isLoggingEnabled()) {
            String logMessage = "MaxTimeout:attmpt=" + nextAttempt + "(" + attempt + ");" +
                    "curTime=" + currentTime + ";" +
                    "lastSocket=" + lastSocketOpen + ";" +
                    "timeFormSocket=" + timeFormSocket + ";" +
                    "timeout=" + timeout + ";" +
                    "k=" + k + ";nextIn=" + nextWaitTime;
            AppLog.logWithFlag(logMessage, true);
        }

        return nextWaitTime;
    }

    /**
     * Example: attempt 2 with k 1 gives (5 + 2 + 10) * 1000 = 17000 ms; from attempt 6 on it is
     * 82000 ms.
     */
    public static int computeTimeout(int nextAttempt, int k) {
        int timeout = 0;
        if (nextAttempt > 0) {
            int base = baseDelayFor(nextAttempt);
            int range = jitterFor(nextAttempt);
            timeout = (base + 2 + range) * 1000 / k;
        }
        return timeout;
    }

    protected abstract boolean isLoggingEnabled();

    public int getSocketTimeout() {
        return socketTimeoutFor(attempt);
    }

    public static int socketTimeoutFor(int attemp) {
        int socketTimeoutIndex = Math.min(attemp, socketTimeoutSeconds.length - 1);
        return socketTimeoutSeconds[socketTimeoutIndex] * 1000;
    }

    private static int baseDelayFor(int attemp) {
        int index = Math.min(attemp, baseSeconds.length - 1);
        return baseSeconds[index];
    }

    private static int jitterFor(int attemp) {
        // Attempts 1 to 4 give 5, 10, 15 and 20 seconds, and later attempts stay at 20.
        return Math.min(attemp * 5, 20);
    }

    /**
     * Milliseconds get a single pad zero, so 5 ms prints as 05.
     */
    public String formatTime(Calendar calendar) {
        StringBuffer result = new StringBuffer();

        int h = calendar.get(Calendar.HOUR_OF_DAY);
        if (h < 10) result.append('0');
        result.append(h);

        result.append(':');

        int m = calendar.get(Calendar.MINUTE);
        if (m < 10) result.append('0');
        result.append(m);

        result.append(':');

        int s = calendar.get(Calendar.SECOND);
        if (s < 10) result.append('0');
        result.append(s);

        result.append('.');

        int ms = calendar.get(Calendar.MILLISECOND);
        if (ms < 10) result.append('0');
        result.append(ms);

        return result.toString();
    }

}
