/*
 * Contract for a host that supplies scanner editors, its activity and dialog display.
 */
package atws.shared.activity.scanner;

import android.app.Activity;

public interface SessionHost {
  Editor getEditor(ScannerListView view);

  Activity getActivity();

  Editor getCurrentEditor();

  void showDialog(int dialogId);
}
