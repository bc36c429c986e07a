/*
 * Receives either a typed result or a text message.
 */
package atws.shared.util;

public interface ResultCallback<T> {
    void onResult(T result);
    void onMessage(String message);
}
