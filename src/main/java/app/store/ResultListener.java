/*
 * Receives a parsed list message or an array of text values.
 */
package app.store;

public interface ResultListener {
    void onResult(ListMessage message);

    void onStrings(String[] values);
}
