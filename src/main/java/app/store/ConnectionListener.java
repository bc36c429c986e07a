/*
 * Callback for connection changes: one method for connecting and one for disconnecting.
 */
package app.store;

public interface ConnectionListener {
    void onConnected();

    void onDisconnected();
}
