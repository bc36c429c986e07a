package orders;

/**
 * Receives the notice text an exchange attaches to orders of a contract, or why none came.
 */
public interface NoticeCallback {
    void onReceived(String text);

    void onFailed(String text);
}
