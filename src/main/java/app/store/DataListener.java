/*
 * Receives parsed item groups and filters, or an error text.
 */
package app.store;

public interface DataListener {
    void onError(String message);

    void onData(ResponseData data);
}
