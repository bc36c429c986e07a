/*
 * Runs the alert editing screen, linking buttons on the OrderRulesScreen activity to an
 * AlertFormPanel from the abstract createEditor and to the OrderRulesHost from
 * activity.getController(). onCreate works out the alert id from the intent or saved state; a null
 * id means a new alert. It fills the editor from either the manager's stored state or a parcel in
 * the intent. Saving builds an AlertInfo from the editor, validates it and passes it to
 * manager.applyRules. Data updates from the manager flow back through setAlertData, which also
 * sets the label and visibility of the activate and delete buttons. Back presses show the exit
 * dialog only while the editor reports an active condition.
 */
package atws.shared.activity.alerts;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import alerts.AlertHelper;
import alerts.AlertInfo;

import app.LogUtils;
import app.ObjectVector;

import atws.shared.AppResources;
import atws.shared.lang.ResourceLookup;
import atws.shared.persistent.AppPreferences;
import atws.shared.util.ViewUtils;

import java.util.ArrayList;

/**
 * Controller of the alert editing screen
 */
public abstract class AlertController {
  /**
   * Null for a new alert; zero from the intent or bundle is turned into null in onCreate.
   */
  private Long alertId;
  private AlertFormPanel editor;
  private OrderRulesHost manager;
  private Button activateButton;
  private Button deleteButton;
  /**
   * Names passed in the intent, used to reject a duplicate name for a new alert; an empty list
   * when the extra is absent.
   */
  private ArrayList<String> alertNames;
  protected final OrderRulesScreen activity;

  public Long getAlertId() {
    return alertId;
  }

  public AlertController(OrderRulesScreen activity) {
    this.activity = activity;
  }

  /**
   * Overridable hooks that supply the message ids validateEmail shows.
   */
  protected int getInvalidEmailMessageId() {
    return AppResources.StringRes.ALERT_NOT_VALID_EMAIL_MSG;
  }

  protected int getMissingEmailMessageId() {
    return AppResources.StringRes.ALERT_MISSING_EMAIL_MSG;
  }

  /**
   * Must run before any other method, since it sets editor, manager and both buttons, which the
   * other methods use without null checks (only onPause checks).
   */
  public void onCreate(Bundle savedState) {
    Intent intent = getActivityIntent();
    alertNames = intent.getStringArrayListExtra("atws.activity.alerts.AlertNames");
    if (alertNames == null) {
      alertNames = new ArrayList<String>();
    }

    // zero means no alert id was passed
    alertId = intent.getLongExtra("atws.act.order.orderId", 0);

    if (savedState != null) {
      // The intent id wins; the saved id is used only when the intent had none. Bundle.getLong
      // gives 0 for a missing key, so a bundle without ALERT_ID still leaves zero. Example: no
      // intent id and saved ALERT_ID 42 gives 42.
      if (alertId == 0) {
        alertId = savedState.getLong("ALERT_ID");
      }
    }

    if (alertId == 0) {
      alertId = null;
    }

    // The buttons are looked up before the editor is built because updateActivateButton at the end
    // of this method sets their text and visibility.
    activateButton = (Button) findView(AppResources.ViewIds.button_activate_deactivate);
    deleteButton = (Button) findView(AppResources.ViewIds.button_delete);
    activateButton.setOnClickListener(buttonClickListener);
    deleteButton.setOnClickListener(buttonClickListener);

    editor = createEditor();

    if (alertId != null) {
      editor.markUpdating();
    } else if (savedState == null) {
      // restore email kept in preferences for a new alert
      String email = AppPreferences.instance.getEmail();
      // Prefill runs only for a new alert on first creation; after a restore, the editor state
      // comes from the manager instead.
      if (LogUtils.isNotEmpty(email)) {
        editor.onMessage("", email, false);
      }
    }
    manager = activity.getController();

    SavedConditions initValue = intent.getParcelableExtra("atws.activity.alerts.AlertData");
    // On a restore, or when no AlertData parcel came with the intent, the editor reloads from the
    // manager. Only a first launch that carries a parcel loads those details.
    if (savedState != null || initValue == null) {
      editor.loadState(manager);
    } else {
      editor.loadDetails(initValue);
    }

    // The scroll area stays hidden until onDataUpdated decides whether there is data to show.
    editor.setScrollVisible(false);
    updateActivateButton(true);
  }

  private Intent getActivityIntent() {
    return activity.getIntent();
  }

  public View findView(int viewId) {
    return activity.findViewById(viewId);
  }

  public void onDataUpdated() {
    setAlertData(manager.getCurrentRules());
    // A new alert shows the form at once; an existing one waits until the manager has its rules.
    editor.setScrollVisible((alertId == null) || (manager.getCurrentRules() != null));
  }

  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Cancelled results and results without data are ignored.
    if (resultCode != Activity.RESULT_OK || data == null) {
      return;
    }

    Bundle extras = data.getExtras();
    // Request code 1 updates the text of a condition. Code 3 replaces the condition at the
    // returned index, which defaults to -1 when the extra is missing.
    if (requestCode == 1) {
      OrderRuleParcel item = extras.getParcelable("atws.activity.alerts.Condition");
      String type = extras.getString("atws.activity.alerts.ConditionBind");
      editor.updateConditionText(item, type);
    } else if (requestCode == 3) {
      OrderRuleParcel item = extras.getParcelable("atws.activity.alerts.Condition");
      int index = extras.getInt("atws.activity.alerts.ConditionIndex", -1);
      String type = extras.getString("atws.activity.alerts.ConditionBind");

      if (item != null) {
        item.getRule().setTimeInForce(type); // set time in force into the rule
      }

      editor.replaceCondition(index, item);
    }
  }

  public void onPause() {
    if (editor != null) {
      editor.release();
    }
  }

  protected void updateActivateButton(boolean isActive) {
    updateButtonVisibility();

    int resId = isActive ? AppResources.StringRes.DEACTIVATE : AppResources.StringRes.ACTIVATE;
    activateButton.setText(ResourceLookup.getString(resId));
  }

  public void updateButtonVisibility() {
    // Both buttons act on a stored alert, so they are hidden while alertId is null.
    int visibility = alertId == null ? View.GONE : View.VISIBLE;
    activateButton.setVisibility(visibility);
    deleteButton.setVisibility(visibility);
  }

  /**
   * Stores editor contents in the manager and saves the alert id
   */
  public void onSaveInstanceState(Bundle savedState) {
    // The editor is released and then registered as the manager's listener so the manager can hold
    // its state for loadState on re-creation. ALERT_ID is written only for a stored alert, which
    // matches the fallback in onCreate.
    editor.release();
    manager.setListener(editor);

    if (alertId != null) {
      savedState.putLong("ALERT_ID", alertId);
    }
  }

  public void saveAlert(boolean showSaveMsg, Boolean isActivateOrDeactivate) {
    saveAlertWithCallback(showSaveMsg, isActivateOrDeactivate, null);
  }

  protected void saveAlertWithCallback(boolean showSaveMsg, Boolean isActivateOrDeactivate,
                                       Runnable successCallBack) {
    AlertInfo alert = editor.buildAlert();
    // A null id marks the alert as new; the same test is passed to applyRules as its first
    // argument.
    alert.setAlertId(alertId);

    String message = validateAlert(alert);
    if (LogUtils.isNotEmpty(message)) {
      showError(message);
    } else {
      // if email in Settings was empty and user filled it in,
      // then store the entered email into Settings
      if (LogUtils.isEmpty(AppPreferences.instance.getEmail())) {
        // The value checked as the email by validateAlert comes from getTimeInForce; it is copied
        // to preferences only when preferences hold no email.
        String email = alert.getTimeInForce();
        if (LogUtils.isNotEmpty(email)) {
          AppPreferences.instance.setEmail(email);
          LogUtils.logValue("Settings email updated", true);
        }
      }

      manager.applyRules(alertId == null, alert, showSaveMsg, isActivateOrDeactivate, successCallBack);
    }
  }

  protected void showError(String value) {
    manager.showError(value);
  }

  protected void closeActivity() {
    activity.finish();
  }

  protected void onDiscard() {
    // do nothing
  }

  public boolean hasUnsavedChanges() {
    return editor.hasActiveCondition();
  }

  /**
   * Returns null when valid, otherwise the first failing message, checked in this order: no
   * conditions, no name, missing or invalid email, then a duplicate name. Example: a new alert
   * named X with a valid email, when alertNames contains X, gets ALERT_NAME_ALREADY_EXISTS. An
   * existing alert skips the duplicate check.
   */
  private String validateAlert(AlertInfo data) {
    String email = data.getTimeInForce();

    ObjectVector conditions = data.getConditions();

    String result;
    if ((conditions != null) && !conditions.isEmpty()) {
      if (LogUtils.isEmpty(data.getAlertName())) {
        result = ResourceLookup.getString(AppResources.StringRes.ALERT_HAS_NO_NAME);
      } else {
        result = validateEmail(email);
        if (result == null && (alertId == null) && alertNames.contains(data.getAlertName())) {
          result = ResourceLookup.getString(AppResources.StringRes.ALERT_NAME_ALREADY_EXISTS);
        }
      }
    } else {
      result = ResourceLookup.getString(AppResources.StringRes.ALERT_HAS_NO_CONDITIONS);
    }
    return result;
  }

  private String validateEmail(String email) {
    String result = null;

    if (LogUtils.isEmpty(email)) {
      result = ResourceLookup.getString(getMissingEmailMessageId());
    } else if (!ConditionUtils.isValidEmail(email)) {
      result = ResourceLookup.getString(getInvalidEmailMessageId());
    }

    return result;
  }

  public void setAlertData(AlertInfo data) {
    editor.applyAlertState(data);
    // Activation state is read from getActive; a null alert shows the Deactivate label.
    updateActivateButton((data != null) && data.getActive());

    // Switches are updated after the alert state is applied, and the disabled-button rules run
    // only for non-null data.
    editor.updateSwitches();

    if (data != null) {
      updateDisabledButtons(data);
    }
  }

  public void reloadAlert() {
    editor.clearConditionStates();
    setAlertData(manager.getCurrentRules());
  }


  public void showStatus(String value) {
    manager.showMessage(value);
  }

  private void updateDisabledButtons(AlertInfo data) {
    // An alert that canDelete accepts is refreshed from the manager's current rules and loses its
    // activate button. A trigger-type alert passes both tests, so both buttons are hidden.
    if (canDelete(data)) {
      editor.updateFromAlert(manager.getCurrentRules());
      activateButton.setVisibility(View.GONE);
    }

    if (isReadOnly(data)) {
      deleteButton.setVisibility(View.GONE);
    }
  }

  /**
   * True for trigger-type alerts, or for ones flagged triggered or with "Triggered" text while
   * getRepeatable is false.
   */
  public static boolean canDelete(AlertInfo data) {
    // Example: a repeatable alert with status Triggered returns true only if AlertHelper also
    // treats that status as a trigger type.
    return (data != null) && (((data.isTriggered() ||
        LogUtils.isSameText(data.getStatus(), "Triggered")) && !data.getRepeatable()) ||
        AlertHelper.isTriggerType(data.getStatus()));
  }

  private static boolean isReadOnly(AlertInfo data) {
    return (data != null) && (AlertHelper.isTriggerType(data.getStatus()));
  }

  /**
   * Bound to the delete button; it does nothing for a new alert.
   */
  public void onEdit() {
    if (alertId != null) {
      manager.getController().startDelete(alertId, true);
    }
  }

  public void toggleActivation() {
    if (alertId == null) {
      return;
    }

    AlertInfo alert = manager.getCurrentRules();
    if (alert != null) {
      // With an active condition the whole alert is saved with the flipped flag. Otherwise only
      // the activation state is sent through applyUpdate.
      if (editor.hasActiveCondition()) {
        saveAlert(false, !alert.getActive());
      } else {
        manager.applyUpdate(alertId, !alert.getActive(), false);
      }
    } else {
      manager.showError("Unable to activate/deactivate alert, data missing");
    }
  }

  private View.OnClickListener buttonClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      if (v == activateButton) {
        toggleActivation();
      } else if (v == deleteButton) {
        onEdit();
      }
    }
  };

  private Runnable saveAction = new Runnable() {
    @Override
    public void run() {
      // A new alert is saved with activation TRUE; an existing one passes null for that flag.
      saveAlert(true, (alertId == null) ? Boolean.TRUE : null);
    }
  };

  private Runnable discardAction = new Runnable() {
    @Override
    public void run() {
      onDiscard();
    }
  };

  private Runnable closeAction = new Runnable() {
    @Override
    public void run() {
      closeActivity();
    }
  };

  public Dialog onCreateDialog(int id) {
    // Only id 4 builds a dialog; any other id returns null.
    switch (id) {
      case 4:
        return createExitDialog();
    }
    return null;
  }

  private Dialog createExitDialog() {
    return ViewUtils.createSaveDialog(getActivity(), ResourceLookup.getString(AppResources.StringRes.ALERT_EDIT_EXIT_MESSAGE),
        AppResources.StringRes.SAVE,
        AppResources.StringRes.DISCARD,
        AppResources.StringRes.CANCEL, saveAction, closeAction, discardAction);
  }

  /**
   * Consumes only the back key; every other key returns false so the activity handles it.
   */
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean result = false;
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      onBackPressed();
      result = true;
    }
    return result;
  }

  public void onBackPressed() {
    // hasUnsavedChanges is true only while the editor has an active condition; without one the
    // screen closes at once.
    if (hasUnsavedChanges()) {
      // Dialog id 4 is the exit dialog built in onCreateDialog.
      activity.showDialog(4);
    } else {
      closeAction.run();
    }
  }

  public Activity getActivity() {
    return activity.getActivity();
  }

  /**
   * Factory method to create editor
   */
  protected abstract AlertFormPanel createEditor();
}
