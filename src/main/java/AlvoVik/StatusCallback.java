/*
 * Delivers one status result: success flag, user activation flag and a message.
 */
package AlvoVik;

public interface StatusCallback extends ErrorListener {
    void onStatus(boolean success, boolean userActivated, String message);
}
