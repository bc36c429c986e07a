package timeseries;

import app.ObjectVector;

import java.util.Enumeration;
import java.util.Hashtable;

public class TimePeriods {

    private static Hashtable suffixSeconds = new Hashtable();
    private static Hashtable cache = new Hashtable();
    private static Hashtable defaults = new Hashtable();

	static {
		//trading time units: day = 7h, week = 5 days, month = 20 days, year = 52 weeks
		suffixSeconds.put("s", new Long(1));
		suffixSeconds.put("min", new Long(60));
		suffixSeconds.put("h", new Long(60 * 60));
		suffixSeconds.put("d", new Long(60 * 60 * 7));
		suffixSeconds.put("w", new Long(60 * 60 * 35));
		suffixSeconds.put("m", new Long(60 * 60 * 140));
		suffixSeconds.put("y", new Long(60 * 60 * 1820));
		//collect various defaults...
		defaults.put("1min", "2h");
		defaults.put("5min", "1d");
		defaults.put("15min", "1d");
		defaults.put("30min", "1w");
		defaults.put("1h", "1w");
		defaults.put("1d", "1m");
	}

	public static final ObjectVector PERIODS =  new ObjectVector(new String[] { "1d", "1w", "2w", "1m", "3m", "6m", "1y", "2y", "5y" });

	public static long parsePeriod(String period) {
		return parsePeriodWithDefault(period, 0);
	}
	
	public static long parseTradingPeriod(String period) {
		// Returns a trading day of 25200 seconds when no suffix matches.
		return parsePeriodWithDefault(period, 7 * 60 * 60);
	}
	
	/**Returns the default period paired with the given period
	 * @param period
	 * @return the default period, or null if there is none
	 */
	public static String getDefaultPeriod(String period) {
		return (String)defaults.get(period);
	}
	
    /**Parses a period such as "5min" or "2w" into seconds; parsed periods are cached.
     * @param period
     * @param daySeconds value returned when the period has no known suffix
     * @return the period in seconds
     */
	public static long parsePeriodWithDefault(String period, long daySeconds) {
		// With no numeric prefix the multiplier stays 1, so "h" alone gives 3600.
		long tmp = 1;
        Object o = cache.get(period);
        if (null != o) return ((Long)o).longValue();
        // Hashtable key order is unspecified, and "min" and "m" can both match "5min" differently.
        // The "m" suffix sees the prefix "5mi", which fails to parse, and then the result is 1 *
        // 504000 and it is not cached.
        for (Enumeration e = suffixSeconds.keys(); e.hasMoreElements();) {
            boolean parsed = true;
            String candidate = e.nextElement().toString();
            //Real suffix found
            if (period.endsWith(candidate)) {
                int prefixPos = period.length() - candidate.length();
                if (prefixPos >= 0) {
                    daySeconds = ((Long)suffixSeconds.get(candidate)).longValue();
                    if (prefixPos > 0) {
                        try {
                            tmp = Long.parseLong(period.substring(0, prefixPos));
                            // Zero or negative counts become 1.
                            if (tmp <= 0) tmp = 1;
                        } catch (NumberFormatException ne) {
                            parsed = false;
                        }
                    }
                }
                // Invalid prefixes are not cached, so they are parsed again on every call.
                if (parsed) cache.put(period, new Long(tmp * daySeconds));
                break;
            }
        }
		// Returns daySeconds unchanged when no suffix matches; this result is not cached.
		return tmp * daySeconds;
	}
}
