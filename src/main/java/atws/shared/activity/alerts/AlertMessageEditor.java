/*
 * Edits an alert's message text and email in two text fields, filled from the launching intent's
 * extras. Editing is disabled when the isEditable extra is false; it defaults to true. save
 * returns both texts in a RESULT_OK intent under the same keys, and discard returns
 * RESULT_CANCELED; both then finish the activity. The back key checks hasChanges, which compares
 * the fields with the original extras. It shows the save/discard exit dialog (id 4) only when they
 * differ. The IME done action on the email field also saves.
 */
package atws.shared.activity.alerts;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import app.LogUtils;

import atws.shared.AppResources;
import atws.shared.lang.ResourceLookup;
import atws.shared.util.ViewUtils;

/**
 * Editor for message/email fields
 */
public class AlertMessageEditor {
  private final ActivityAccess host;
  private EditText messageEdit;
  private EditText emailEdit;

  public AlertMessageEditor(ActivityAccess host) {
    this.host = host;
  }

  /**
   * Must be called before hasChanges, save or onKeyDown, which read the fields it assigns.
   */
  public void bindViews() {
    messageEdit = (EditText) findView(AppResources.ViewIds.edit_alert_message);
    emailEdit = (EditText) findView(AppResources.ViewIds.edit_email);

    Bundle extras = getIntent().getExtras();
    messageEdit.setText(extras.getString("atws.activity.alerts.text"));
    emailEdit.setText(extras.getString("atws.activity.alerts.email"));

    emailEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean result = false;
        // Only the done action saves and is consumed; other actions fall through to default
        // handling.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
          save();
          result = true;
        }
        return result;
      }
    });
    boolean isEditable = extras.getBoolean("atws.activity.alerts.isEditable", true);
    emailEdit.setEnabled(isEditable);
    messageEdit.setEnabled(isEditable);
  }

  /**
   * Only id 4 yields a dialog; other ids return null.
   */
  public Dialog onCreateDialog(int id) {
    Dialog dialog = null;

    switch (id) {
    case 4:
      dialog = createExitDialog();
    }
    return dialog;
  }

  private Dialog createExitDialog() {
    // Save and discard runnables are passed, with null for the third action.
    return ViewUtils.createSaveDialog(getActivity(), ResourceLookup.getString(AppResources.StringRes.SAVE_TEXT_MESSAGE_AND_EMAIL),
        AppResources.StringRes.SAVE, AppResources.StringRes.DISCARD, AppResources.StringRes.CANCEL, saveAction, discardAction, null);
  }

  public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean result = false;

    if (keyCode == KeyEvent.KEYCODE_BACK) {
      // Unchanged fields close at once with RESULT_CANCELED, so no dialog is shown.
      if (hasChanges()) {
        getActivity().showDialog(4);
      } else {
        discardAction.run();
      }
      result = true;
    }
    return result;
  }

  public boolean hasChanges() {
    Bundle extras = getIntent().getExtras();

    // A change in either field counts; comparison uses LogUtils.isSameText against the values the
    // screen opened with.
    return !LogUtils.isSameText(extras.getString("atws.activity.alerts.text"), messageEdit.getText().toString()) ||
        !LogUtils.isSameText(extras.getString("atws.activity.alerts.email"), emailEdit.getText().toString());
  }

  public void save() {
    Intent result = new Intent();

    result.putExtra("atws.activity.alerts.text", messageEdit.getText().toString());
    result.putExtra("atws.activity.alerts.email", emailEdit.getText().toString());

    getActivity();
    host.setResult(Activity.RESULT_OK, result);
    finishActivity();
  }

  public void discard() {
    getActivity();
    host.setResult(Activity.RESULT_CANCELED);
    finishActivity();
  }

  protected Intent getIntent() {
    return host.getIntent();
  }

  public View findView(int viewId) {
    return host.findViewById(viewId);
  }

  private Activity getActivity() {
    return host.getActivity();
  }

  protected void finishActivity() {
    getActivity().finish();
  }


  private Runnable saveAction = new Runnable() {
    @Override
    public void run() {
      save();
    }
  };

  private Runnable discardAction = new Runnable() {
    @Override
    public void run() {
      discard();
    }
  };
}
