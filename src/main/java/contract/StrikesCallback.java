package contract;

import app.ObjectVector;

/**
 * Receives the outcome of a strikes request; exactly one method is expected per request.
 */
public interface StrikesCallback {

	/**
	 * Called when strikes are successfully retrieved.
	 * @param callStrikes The list of call strikes
	 * @param putStrikes The list of put strikes
	 */
	void onResult(ObjectVector callStrikes, ObjectVector putStrikes);
	
	/**
	 * Called when the strikes request fails.
	 * @param errorMessage The error message
	 */
	void onError(String errorMessage);
}
