/*
 * Alert-saving controller holding its own AlertDetails. On success it shows the saved alert on an
 * OrderRulesScreen if the current activity is one; refresh calls resetState on that screen.
 */
package atws.shared.activity.alerts;

import android.app.Activity;

import alerts.AlertDetails;
import alerts.AlertInfo;

import atws.shared.AppResources;
import atws.shared.activity.base.StatefulActivityBinder;

public class AlertSaveController extends AlertEditController {
  private final AlertDetails editor = new AlertDetails();

  public AlertSaveController(StatefulActivityBinder<?> binder) {
    super(binder);
  }

  @Override
  public AlertDetails getAlertController() {
    return editor;
  }

  @Override
  public int getTitleId() {
    return 59;
  }

  @Override
  public int getLabelId() {
    return AppResources.StringRes.FAILED_TO_SAVE_ALERT;
  }

  @Override
  public void applyAlert(AlertInfo alert) {
    Activity a = getActivity();
    // instanceof is already false for null, so non-OrderRulesScreen activities are skipped.
    if (a != null && a instanceof OrderRulesScreen) {
      ((OrderRulesScreen) a).showRules(alert);
    }
  }

  @Override
  public void refresh() {
    ((OrderRulesScreen) getActivity()).resetState();
  }
}
