/*
 * Callback receiving the isAlarm and isSuccess flags, plus inherited error callbacks.
 */
package AlvoVik;

public interface ToggleListener extends ErrorListener {
	void onToggle(boolean isAlarm, boolean isSuccess);
}
