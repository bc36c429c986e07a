package app;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 * Limits how often something may happen per key: a known key is allowed
 * again only once the time window has passed since it was last allowed.
 * </p>
 */
public class RateLimiter {

  private final int maxSize;
  private final long windowMillis;
  private final Map<String, Long> timestamps = new HashMap<String, Long>();

  /**
   * Creates a new instance
   *
   * @param maxSize how many keys are tracked; once exceeded,
   *                untracked keys are always allowed
   * @param windowMillis the minimum time between two allowed calls for a key
   */
  public RateLimiter(int maxSize, long windowMillis) {
    this.maxSize = maxSize;
    this.windowMillis = windowMillis;
  }

  /**
   * Checks if an operation can proceed based on rate limiting rules.
   *
   * @param key The key representing the operation.
   * @return true if the operation is allowed, false otherwise.
   */
  public boolean tryAcquire(String key) {
    boolean allowed;

    // The check is strictly greater than, so the table can hold maxSize + 1 keys before new keys
    // stop being recorded.
    if (timestamps.size() > maxSize && timestamps.get(key) == null) {
      // Table is full: untracked keys pass without being recorded
      allowed = true;
    } else {
      Long lastTime = timestamps.get(key);
      if (lastTime == null) {
        // A key seen for the first time always passes, and its time starts the window.
        timestamps.put(key, System.currentTimeMillis());
        allowed = true;
      } else {
        long currentTime = System.currentTimeMillis();
        // The comparison is strict, so with a 10000 ms window a key last allowed at t passes again
        // only after t + 10000.
        allowed = lastTime + windowMillis < currentTime;
        if (allowed) {
          // The timestamp moves only on success, so refused calls do not extend the wait.
          timestamps.put(key, currentTime);
        }
      }
    }

    return allowed;
  }
}
