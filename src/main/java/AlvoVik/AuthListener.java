package AlvoVik;

import java.util.ArrayList;

//implement in application to register authorisation handling
public interface AuthListener extends ErrorListener {
	// return the obtained Keys so adapter can be set and updated
	public void onKeysLoaded(ArrayList<ChallengeInfo> arrayOfUsers);

	public void onStatusChanged(boolean isSuccess);

	// Shows result and details
	public void onResult(boolean isSuccess, String title, String message);

	// Shows keytype is done and details
	public void onKeyTypeResult(boolean isSuccess, String title, KeyEdition keyType);

	// returns list of all key types available
	public void onKeyTypesLoaded(ArrayList<KeyEdition> keyTypes);

	// busy and cancel state changes, for user feedback
	public void onBusyChanged(boolean isBusy);
	public void onCancelled(boolean isCancelled);
	
}
