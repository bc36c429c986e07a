/*
 * Narrow access the editor needs: views, intent, activity, busy state, messages, refresh and
 * finishing.
 */
package atws.shared.activity.alerts;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import pricing.Price;

/**
 * Facade that hides details of the implementation
 * from editor
 */
public interface AlertHost {
  <T extends View> T findViewById(int id);

  void finishActivity();

  Intent getIntent();

  void refreshAlert();

  Activity getActivity();

  Price getAlertManager();

  int getRequestCode();

  AlertFormView getAlertView();

  void setBusy(boolean value);

  void showMessage(String text);
}
