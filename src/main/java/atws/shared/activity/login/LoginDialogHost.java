/*
 * Operations a login dialog uses from its host: showing state, view lookup, progress display,
 * dialogs by id and delivery of authentication results.
 */
package atws.shared.activity.login;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.connection.auth2.LoadedTokenDataList;

public interface LoginDialogHost {
    boolean isShowing();

    Activity getActivity();

    <T extends View> T findViewById(int id);

    void showProgress(boolean show);

    void onAuthResult(final View caller, final LoadedTokenDataList result);

    boolean showDialog(int id, Bundle args);
}
