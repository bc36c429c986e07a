/*
 * Interprets a market data availability string that may hold several one-letter codes, using
 * substring tests against fixed code instances. Each static predicate asks whether particular
 * letters appear, and fromCode returns the first instance that matches in a fixed priority order,
 * falling back to emptyCode. Matching is case sensitive, so P and p, W and w, and D and d are
 * separate codes.
 */
package pricing;

import app.LogUtils;
import app.i18n.AppStrings;

public class MarketDataAvailability {

    public final static MarketDataAvailability emptyCode = new MarketDataAvailability("E", "");
    public final static MarketDataAvailability realtimeCode = new MarketDataAvailability("R", AppStrings.translate(AppStrings.REALTIME));
    public final static MarketDataAvailability delayedCode = new MarketDataAvailability("D", AppStrings.translate(AppStrings.DELAYED));
    public final static MarketDataAvailability notSubscribedCode = new MarketDataAvailability("N", AppStrings.translate(AppStrings.NO_DATA));
    public final static MarketDataAvailability frozenCode = new MarketDataAvailability("F", AppStrings.translate(AppStrings.FAUX_DATA));
    public final static  MarketDataAvailability zCode = new MarketDataAvailability("Z", AppStrings.translate(AppStrings.FROZEN));
    public final static MarketDataAvailability snapshotCode = new MarketDataAvailability("S", AppStrings.translate(AppStrings.STREAMING));
    public final static MarketDataAvailability pCode = new MarketDataAvailability("P", AppStrings.translate(AppStrings.SNAPSHOT));
    public final static MarketDataAvailability pLowerCode = new MarketDataAvailability("p", AppStrings.translate(AppStrings.CONSOLIDATED));
    public final static MarketDataAvailability waitingCode = new MarketDataAvailability("W", AppStrings.translate(AppStrings.WHEEL));
    public final static MarketDataAvailability waitingLowerCode = new MarketDataAvailability("w", AppStrings.translate(AppStrings.WHEEL));
    public final static MarketDataAvailability dCode = new MarketDataAvailability("d", AppStrings.translate(AppStrings.PERFORMANCE_DETAILS));
    /**
     * The mode of a session whose market data is subscribed in real time.
     */
    public final static MarketDataAvailability MARKET_DATA_SUBSCRIBED = realtimeCode;

    /**
     * The priority order for fromCode is R, D, N, F, Z, S, P, p. E, W, w and d are not listed, so
     * fromCode never returns them; "W" alone gives emptyCode.
     */
    private static final MarketDataAvailability[] availabilityValues = new MarketDataAvailability[]{
            realtimeCode, delayedCode, notSubscribedCode, frozenCode, zCode, snapshotCode, pCode, pLowerCode};

    private final String code;
    private final String description;

    /**
     * @return description only (no prefix)
     */
    public String getDescription() {
        return description;
    }

    private MarketDataAvailability(String code, String description) {
        this.code = code;
        this.description = description;
    }

    /**
     * A substring test, so "DP" matches both delayedCode and pCode; text that isNotEmptyText
     * rejects never matches.
     */
    public boolean matchesCode(String mktDataAvailability)
    {
        if (LogUtils.isNotEmptyText(mktDataAvailability))
        {
            return mktDataAvailability.contains(code);
        }
        else
        {
            return false;
        }
    }

    /**
     * Example "SD": R is absent and D is present, so delayedCode wins even though S comes first in
     * the string.
     */
    public static MarketDataAvailability fromCode(String mktDataAvailability) {
        for (MarketDataAvailability availability : availabilityValues) {
            if (availability.matchesCode(mktDataAvailability)) return availability;
        }
        return emptyCode;
    }

    public static boolean isDelayedOrFrozen(String mktDataAvailability) {
        // True when D or F appears anywhere in the string; Z is not checked here.
        return delayedCode.matchesCode(mktDataAvailability) || frozenCode.matchesCode(mktDataAvailability);
    }

    public static boolean isRealtimeOrSnapshot(String mktDataAvailability) {
        return realtimeCode.matchesCode(mktDataAvailability) || snapshotCode.matchesCode(mktDataAvailability);
    }

    public static boolean isCodeZ(String mktDataAvailability) {
        return zCode.matchesCode(mktDataAvailability);
    }

    public static boolean isCodeP(String mktDataAvailability) {
        return pCode.matchesCode(mktDataAvailability);

    }

    public static boolean isCodeLowerP(String mktDataAvailability) {
        return pLowerCode.matchesCode(mktDataAvailability);
    }

    public static boolean isWaiting(String mktDataAvailability) {
        // True for either case of the wheel code; isCodeLowerW and usesPortraitWheel each check
        // one case only.
        return waitingCode.matchesCode(mktDataAvailability) || waitingLowerCode.matchesCode(mktDataAvailability);
    }

    public static boolean isCodeLowerW(String mktDataAvailability) {
        return waitingLowerCode.matchesCode(mktDataAvailability);
    }

    /**
     * The wheel codes (W, w) mark contracts that can be ordered with the price wheel.
     */
    public static boolean supportsWheelOrder(String mktDataAvailability) {
        return isWaiting(mktDataAvailability);
    }

    /**
     * Only the upper-case wheel code shows the wheel in portrait layout.
     */
    public static boolean usesPortraitWheel(String mktDataAvailability) {
        return waitingCode.matchesCode(mktDataAvailability);
    }

    public static boolean isCodeD(String mktDataAvailability) {
        // Only lower-case d; upper-case D is delayedCode.
        return dCode.matchesCode(mktDataAvailability);
    }

    @Override
    public String toString() {
        // Shows only the description, not the code letter.
        return "MktDataAvailability[" + description + ']';
    }

}
