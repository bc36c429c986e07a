package AlvoVik;

/**
 * The onMessage() method receives a string message
 */
public interface StringCallback extends ErrorListener {

    /**
     * Receives one string result of an operation.
     */
    void onMessage(String message);
}
