/*
 * Callbacks a scanner editor needs from its screen: the mode title, the activity, the launch
 * intent and dialog display.
 */
package atws.shared.activity.scanner;

import android.app.Activity;
import android.content.Intent;

public interface EditHost {
  void setActivityMode(int stringResId);

  Activity getActivity();

  Intent getIntent();

  void showDialog(int dialogId);
}
