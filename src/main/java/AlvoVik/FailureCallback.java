package AlvoVik;

public interface FailureCallback extends ErrorListener {
    /**
     * Reports a failure with a count, related data and a delay.
     */
    void onFailure(final int count, final String data, long delay);
}
