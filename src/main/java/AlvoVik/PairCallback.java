package AlvoVik;

/**
 * The onPair() method receives string pairs
 */
public interface PairCallback extends ErrorListener {

    /**
     * @param key String key into the data
     * @param value The data for the given string
     */
    void onPair(String key, String value);
}
