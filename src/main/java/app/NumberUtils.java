/*
 * Static helpers that parse loosely formatted numeric text and format numbers as fixed-decimal or
 * abbreviated strings. Parsing runs from parseRounded through parseWithMode to tryParseDouble,
 * which strips commas and returns null on any failure. parseWithMode turns that null into
 * Long.MAX_VALUE, which normalizeAmount checks before abbreviating. parseSuffixed separately
 * handles a leading non-digit, percent and K/M suffixes, and fractional prices through PriceRule.
 */
package app;

import pricing.Price;
import pricing.PriceRule;

public class NumberUtils {

  public enum RoundMode {
    APPLY_ROUND, APPLY_FLOOR
  }

  /**
   * Truncates rather than rounds: 3.14159 with 2 decimals gives "3.14" by cutting the buffer at
   * dot + 2 + 1, 2.5 with 3 gives "2.500" by padding zeros, and with 0 decimals the dot is kept,
   * as in "3.".
   */
  public static String formatFixed(double value, int numberDecimals) {
    String string = Double.toString(value);
    StringBuffer buffer = new StringBuffer();
    buffer.append(string);
    int i = string.indexOf('.');

    if (i == -1) {
      i = buffer.length();
      buffer.append('.');
    }

    int j = buffer.length() - i - 1;

    if (j > numberDecimals) {
      buffer.setLength(i + numberDecimals + 1);
    } else {

      for (int k = j; k < numberDecimals; k++) {
        buffer.append('0');
      }

    }

    return buffer.toString();
  }

  public static String randomInRange(int i, int j) {
    return com.connection.util.BaseUtils.zeroPad(i, j);
  }

  /**
   * Rounds half away from zero by rounding the magnitude and then restoring the sign: 2.5 gives
   * 3.0, -2.5 gives -3.0 and 2.4 gives 2.0.
   */
  public static double roundHalfUp(double d) {
    return Math.floor(Math.abs(d) + 0.5D) * (d < 0.0D ? -1.0D : 1.0D);
  }

  public static double parseDouble(String s) {
    return Double.parseDouble(s);
  }

  public static String normalizeAmount(String s) {
    // Blank input, unparsable input (MAX_VALUE) and zero come back unchanged; anything else is
    // replaced by its abbreviated rounded value.
    if (!LogUtils.isBlank(s)) {
      long l = parseRounded(s);

      if (!LogUtils.isZeroOrMaxLong(l)) {
        s = abbreviateLong(l);
      }
    }

    return s;
  } // normalizeAmount

  public static long parseRounded(String s) {
    return parseWithMode(s, NumberUtils.RoundMode.APPLY_ROUND);
  }

  public static long parseWithMode(String s, NumberUtils.RoundMode roundmode) {
    Double double1 = tryParseDouble(s);
    long l;

    if (double1 != null) {

      if (roundmode == NumberUtils.RoundMode.APPLY_FLOOR) {
        // longValue truncates toward zero, so 2.7 gives 2 and -2.7 gives -2, where Math.round
        // gives 3 and -3.
        l = double1.longValue();
      } else {
        l = Math.round(double1.doubleValue());
      }

    } else {
      // Long.MAX_VALUE marks text that could not be parsed.
      l = Long.MAX_VALUE;
    }

    return l;
  } // parseWithMode

  public static Double tryParseDouble(String s) {
    Double double1 = null;

    // Any exception, including the NullPointerException from a null s, leaves the result null.
    try {

      if (s.contains(",")) {
        StringBuffer stringbuffer = new StringBuffer(s);
        StringUtils.removeAll(stringbuffer, ",");
        s = stringbuffer.toString();
      }

      s = LogUtils.cleanNumber(s);
      double1 = Double.parseDouble(s);
    } catch (Exception e) {
      // ignore
    }

    return double1;
  } // tryParseDouble

  public static String abbreviateLong(long l) {
    String l1;

    // Integer division truncates: 1,500,000 gives "1M", 2,500,000,000 gives "2B" and 999,999 stays
    // "999999".
    if (Math.abs(l) < 1000000L) {
      l1 = "" + l;
    } else if (Math.abs(l) < 1000000000L) {
      l1 = l / 1000000L + "M";
    } else {
      l1 = l / 1000000000L + "B";
    }

    return l1;
  } // abbreviateLong

  public static String abbreviate(long l) {
    long l1 = Math.abs(l);
    String s;

    // Keeps one decimal, unlike abbreviateLong: 1234 gives "1.2K", 1250 gives "1.3K", and
    // 1,500,000 is divided down to 1500 and gives "1.5M".
    if (l1 < 1000L) {
      s = Long.toString(l);
    } else if (l1 < 1000000L) {
      s = formatOneDecimal(l) + "K";
    } else if (l1 < 1000000000L) {
      s = formatOneDecimal(l / 1000L) + "M";
    } else {
      s = formatOneDecimal(l / 1000000L) + "B";
    }

    return s;
  } // abbreviate

  private static String formatOneDecimal(long l) {
    // Divides by 100 with half-up rounding, so the last digit holds tenths: 1234 becomes 12 and
    // 1250 becomes 13. A trailing 0 is dropped (2000 gives "2"); otherwise a dot goes before the
    // last digit ("1.2"). Callers pass magnitudes of at least 1000, so at least two digits remain.
    l = l / 100L + (l % 100L >= 50L ? 1L : 0L);
    String s = Long.toString(l);
    int i = s.length() - 1;

    if (s.charAt(i) == '0') {
      s = s.substring(0, i);
    } else {
      s = s.substring(0, i) + "." + s.substring(i);
    }

    return s;
  } // formatOneDecimal

  /**
   * If minValue exceeds maxValue, the result is minValue, because max is applied last.
   */
  public static int clamp(int intValue, int minValue, int maxValue) {
    return Math.max(minValue, Math.min(intValue, maxValue));
  } // clamp

  public static Double parseSuffixed(String s) {
    double d2;

    if (LogUtils.isBlank(s)) {
      return null;
    }

    if (LogUtils.isPlaceholder(s, "n/a")) {
      return null;
    }

    char c = s.charAt(0);

    // A leading character that is neither a digit nor a sign, such as "$", is dropped without
    // checking which one it is.
    if (!Character.isDigit(c) && c != '+' && c != '-') {
      s = s.substring(1);
    }

    double d = 1.0D;
    int i = s.length() - 1;
    char c1 = s.charAt(i);

    // % is only stripped, not divided by 100, so "5%" gives 5.0; K and M set a multiplier, so
    // "12.5k" gives 12500.0. Any other trailing non-digit stays in place and goes on to the
    // parsing below.
    if (!Character.isDigit(c1)) {

      if (c1 == '%') {
        s = s.substring(0, i);
      } else if (c1 == 'k' || c1 == 'K') {
        d = 1000.0D;
        s = s.substring(0, i);
      } else if (c1 == 'm' || c1 == 'M') {
        d = 1000000.0D;
        s = s.substring(0, i);
      }

    }

    s = s.replace(",", "");
    // Without '/' or an apostrophe, the text is parsed as a plain double, and a
    // NumberFormatException is not caught here.
    int j = s.indexOf('/');

    if (j == -1) {
      j = s.indexOf('\'');

      if (j == -1) {
        double d1 = Double.parseDouble(s);
        return new Double(d * d1);
      }

      // Apostrophe prices use a fixed rule, and a null parse result yields null.
      PriceRule pricerule32nds = PriceRule.createFromSpec(new Integer(4), "4,64");
      Price price = pricerule32nds.parse(s);
      if (price == null) {
        return null;
      }

      Double d3 = price.getBoxedValue();
      d2 = d * d3.doubleValue();
      return new Double(d2);
    }

    // The text after '/' becomes the rule spec for fraction parsing, and the suffix multiplier is
    // applied to the parsed value.
    String s1 = s.substring(j + 1);
    PriceRule pricerulefractions = PriceRule.createFromSpec(new Integer(2), s1);
    Price price1 = pricerulefractions.parse(s);
    Double double1 = price1.getBoxedValue();
    d2 = d * double1.doubleValue();
    return new Double(d2);
  }
}
