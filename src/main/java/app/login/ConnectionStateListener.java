/*
 * Callback told of connection changes, with an established flag and rc.
 */
package app.login;

public interface ConnectionStateListener {
	void onStateChanged(boolean connectionEstablished, boolean rc);
}
