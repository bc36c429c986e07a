package AlvoVik;

public interface FailureCallback extends ErrorListener {
    /**
     * Reports the card's spending amount, its currency and the time of that information.
     */
    void onSpendingInfo(final int amount, final String currency, long timestamp);
}
