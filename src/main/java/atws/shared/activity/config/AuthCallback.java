package atws.shared.activity.config;

import android.app.Activity;

/**
 * Host of the time zone list: the activity it shows in, and the preference summary it refreshes
 * once a zone is chosen.
 */
public interface AuthCallback {

    Activity getActivity();

    void updateSummary(String summary);
}
