/*
 * Receives each message as a plain string through onMessage.
 */
package pricing;

public interface MessageListener {

    void onMessage(String message);

}
