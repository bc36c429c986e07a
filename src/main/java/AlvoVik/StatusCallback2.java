package AlvoVik;

/**
 * The onStatus() method receives authentication status for a particular operation
 */
public interface StatusCallback2 extends ErrorListener {

    /**
     * @param ok Boolean flag to represent true/false status
     * @param extra String, data being reported in the flag
     */
    void onStatus(boolean ok, String extra);
}
