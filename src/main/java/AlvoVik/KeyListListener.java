package AlvoVik;

import java.util.ArrayList;

// implement in application to register key load handling
public interface KeyListListener extends ErrorListener {
	// return the obtained Keys so adapter can be set and updated
	public void onKeyListLoaded(ArrayList<ChallengeInfo> arrayOfUsers);
}
