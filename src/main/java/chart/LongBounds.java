package chart;

import app.LogUtils;

/**
 * The LongBounds utility consolidates range arithmetic on long values where
 * zero or the maximum long value marks an unset bound.
 */
public class LongBounds {

  /**
   * Chooses the maximum defined value between {@code left} and {@code right}.
   * If one bound is undefined it returns the other, and if both values are
   * defined it takes the larger number.
   *
   * @param left first value to compare
   * @param right second value to compare
   * @return the larger of the two defined values or the single defined value when the other is unset
   */
  public static long maxIgnoringUnset(long left, long right) {
    // Both zero and Long.MAX_VALUE count as unset; when both inputs are unset, left is returned
    // unchanged.
    long rv = left;
    if (LogUtils.isZeroOrMaxLong(right)) {
      // keep left
    } else if (LogUtils.isZeroOrMaxLong(rv)) {
      rv = right;
    } else {
      // Example: left 5 and right 0 gives 5, left 0 and right 7 gives 7, and left 5 and right 7
      // gives 7.
      rv = Math.max(right, rv);
    }
    return rv;
  }

  /**
   * Chooses the minimum defined value between {@code left} and {@code right}.
   * If one bound is undefined it returns the other, and if both values are
   * defined it takes the smaller number.
   *
   * @param left first value to compare
   * @param right second value to compare
   * @return the smaller of the two defined values or the single defined value when the other is unset
   */
  public static long minIgnoringUnset(long left, long right) {
    // When both inputs are unset, left is returned, so the result may itself be zero or
    // Long.MAX_VALUE.
    long rv = left;
    if (LogUtils.isZeroOrMaxLong(right)) {
      // keep left
    } else if (LogUtils.isZeroOrMaxLong(rv)) {
      rv = right;
    } else {
      rv = Math.min(right, rv);
    }
    return rv;
  }
}
