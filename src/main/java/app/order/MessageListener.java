/*
 * Receives informational and error messages as plain text.
 */
package app.order;

public interface MessageListener {
    void onInfo(String message);

    void onError(String message);
}
