package contract;

/**
 * Where the text messages the server pushes to the user go, while a screen can show them.
 */
public interface EncodedValueStorage {

    void onMessage(String message);

    /**
     * False while no screen could show a message; messages are then dropped.
     */
    boolean isAvailable();

}
