/*
 * Callbacks for plain and detailed messages, plus inherited error callbacks.
 */
package AlvoVik;

public interface MessageListener extends ErrorListener {
	void onMessage(String title, String message); 
	void onDetailedMessage(String title, String message, String detail, boolean allowContact);
}
