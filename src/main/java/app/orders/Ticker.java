/*
 * Value type for ticker text, normalised on construction so comparisons ignore case and
 * surrounding spaces.
 */
package app.orders;

import app.LogUtils;

public class Ticker {
  protected String value;

  public static boolean isValid(Ticker data) {
    return data != null && LogUtils.hasText(data.value);
  }

  public String getValue() {
    return value;
  }

  public Ticker (String s) {
    // Blank or null input stores null; otherwise " aapl " becomes "AAPL".
    value = LogUtils.hasText(s) ? s.trim().toUpperCase() : null;
  }

  @Override
  public boolean equals(Object obj) {
    boolean equal;
    if (obj == this) {
      equal = true;
    } else if (!(obj instanceof Ticker)) {
      equal = false;
    } else {
      Ticker ticker = (Ticker) obj;
      equal = LogUtils.isSameValue(value, ticker.value);
    }
    return equal;
  }

  @Override
  public int hashCode() {
    // A null value hashes like empty text, keeping equal tickers on equal hashes.
    return LogUtils.orEmpty(value).hashCode();
  }
}
