/*
 * Edits an alert: the activity sets up the alert_entry layout and hands lifecycle, dialog, key,
 * result and OrderRulesScreen calls to an AlertEditButtons controller. It also supplies the
 * AlertModel subscription being edited. That model comes from the window component or is created
 * with the controller's alert id, and carries a pending action that save, close, error, discard
 * and back handling read or clear. AlertEditFields adapts the shared form panel with name, email
 * and message fields and two section headers. The controller shows a create panel for a new alert
 * and a save panel for an existing one, and the menu items and prepared menu dialog treat a null
 * alert id as creation.
 */
package atws.activity.alerts;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import app.LogUtils;

import alerts.AlertInfo;

import atws.activity.base.BaseActivity;
import atws.activity.menu.PendingActionHost;
import atws.app.AppRegistry;
import atws.app.R;
import atws.shared.activity.alerts.AlertController;
import atws.shared.activity.alerts.AlertFormPanel;
import atws.shared.activity.alerts.ConditionListRow;
import atws.shared.activity.alerts.OrderRulesHost;
import atws.shared.activity.alerts.OrderRulesScreen;
import atws.shared.activity.alerts.OrderRulesData;
import atws.shared.activity.alerts.SavedConditions;
import atws.shared.activity.alerts.TextConditionField;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.pageconfig.PageConfigMenuItem;
import atws.shared.activity.pageconfig.MenuItemsProvider;
import atws.shared.activity.pageconfig.MenuPairsListener;
import atws.shared.activity.orderentry.FieldRow;
import atws.shared.lang.ResourceLookup;
import atws.shared.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class AlertEditActivity extends BaseActivity<AlertModel> implements
        PendingActionHost,
        OrderRulesScreen, MenuItemsProvider {
    /**
     * Set in onCreateGuarded; every forwarding method except onStop relies on it being set.
     */
    private AlertEditButtons delegate2;
    private AlertModel alert;

    @Override
    protected BaseSubscription getDefaultState() {
        return getAlert();
    }

    @Override
    public BaseSubscription.SubscriptionKey getActivityState() {
        return AppRegistry.AlertEditKey;
    }

    @Override
    protected int getTitleLayoutId() {
        return R.layout.window_title_default_back_3dot;
    }

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.alert_entry);
        delegate2 = new AlertEditButtons(this);
        delegate2.onCreate(savedInstanceState);

        // The toolbar back arrow goes through the controller's back handling, which first clears
        // any pending action, rather than finishing directly.
        getToolbar().getNavigationView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delegate2.onKeyDown(KeyEvent.KEYCODE_BACK, null);
            }
        });
    }

    @Override
    protected void resumeDelegate() {
        super.resumeDelegate();
        // The controller reloads its view of the data after the base resume has run.
        delegate2.onDataUpdated();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (delegate2 != null) {
            // Guarded because delegate2 is set only in onCreateGuarded.
            delegate2.onPause();
        }
    }

    @Override
    protected boolean usesCustomTheme() {
        return true;
    }

    @Override
    protected void handleActivityResult(int requestCode, int resultCode, Intent data) {
        delegate2.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void refreshContent() {
        delegate2.updateButtonVisibility();
    }

    @Override
    protected void onSaveState(Bundle state) {
        delegate2.onSaveInstanceState(state);
    }

    /**
     * Looks first at the cached field, then the window component, and otherwise builds a new model
     * under this activity's key. A new model takes the controller's alert id when one exists, so
     * delegate2 must be set before the first call that has to create one.
     */
    protected AlertModel getAlert() {
        if (alert == null)
            alert = getWindowComponent();
        if (alert == null) {
            alert = new AlertModel(getActivityState());
            if (delegate2.getAlertId() != null) {
                alert.setAlertId(delegate2.getAlertId());
            }
        }
        return alert;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = delegate2.onCreateDialog(id);
        // A dialog the controller does not build falls back to the base activity.
        return dialog == null ? super.onCreateDialog(id) : dialog;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean consumed = delegate2.onKeyDown(keyCode, event);
        // Keys the controller consumes stop here; the rest go to the base activity.
        return !consumed ? super.onKeyDown(keyCode, event) : consumed;
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public OrderRulesHost getController() {
        // Called for its effect of filling alert before it is returned.
        getAlert();
        return alert;
    }

    /**
     * OrderRulesScreen callbacks map onto the controller: messages go to its status, rules to its
     * alert data, and a reset reloads the alert.
     */
    @Override
    public void showMessage(String msg) {
        delegate2.showStatus(msg);
    }

    @Override
    public void showRules(AlertInfo info) {
        delegate2.setAlertData(info);
    }

    @Override
    public void resetState() {
        delegate2.reloadAlert();
    }

    @Override
    protected boolean hasNavMenu() {
        return true;
    }

    /**
     * The action is not run here; it becomes the pending action and back handling starts, as
     * setFinishAction shows.
     */
    @Override
    public void runWhenReady(Runnable action) {
        delegate2.setFinishAction(action);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Enabled states are recomputed only for dialog 82 when it listens for menu pairs. For
        // example, an existing, inactive alert whose canDelete check is false and that has unsaved
        // changes enables Save Changes, Activate and Delete, while a new alert can enable at most
        // Create Alert.
        if (id == 82 && dialog instanceof MenuPairsListener) {
            AlertInfo info = alert.getInfo();
            // allowed negates AlertController.canDelete(info) and gates every item but Delete.
            boolean allowed = !AlertController.canDelete(info);
            // The active flag decides which of Activate or Deactivate is enabled; a null info counts as
            // false, so Activate is enabled.
            boolean active = info != null && info.getActive();
            boolean creation = delegate2.getAlertId() == null;

            MenuPairsListener menu = (MenuPairsListener) dialog;
            ArrayList<Pair<String, Boolean>> items = new ArrayList<Pair<String, Boolean>>();

            items.add(new Pair<String, Boolean>(ResourceLookup.getString(R.string.CREATE_ALERT), allowed && creation));
            items.add(new Pair<String, Boolean>(ResourceLookup.getString(R.string.SAVE_CHANGES), allowed && !creation && delegate2.hasUnsavedChanges()));

            items.add(new Pair<String, Boolean>(ResourceLookup.getString(R.string.ACTIVATE), allowed && !creation && !active));
            items.add(new Pair<String, Boolean>(ResourceLookup.getString(R.string.DEACTIVATE), allowed && !creation && active));

            // Delete is enabled for any existing alert, regardless of allowed.
            items.add(new Pair<String, Boolean>(ResourceLookup.getString(R.string.DELETE), !creation));

            // The pairs keep this fixed order: Create, Save, Activate, Deactivate, Delete.
            menu.onPairsChanged(new ArrayList<Pair>(items));
        }
    }

    @Override
    public List<PageConfigMenuItem<? extends Object>> getItems() {
        List<PageConfigMenuItem<? extends Object>> items = new ArrayList<PageConfigMenuItem<? extends Object>>();
        final Runnable createOrSave = new Runnable() {
            @Override
            public void run() {
                boolean creation = delegate2.getAlertId() == null;
                // Create and Save share this runnable: with no alert id it calls saveAlert(true,
                // true), otherwise saveAlert(false, null).
                delegate2.saveAlert(creation, creation ? true : null);
            }
        };
        items.add(new PageConfigMenuItem<String>(ResourceLookup.getString(R.string.CREATE_ALERT), PageConfigMenuItem.MenuItemType.ACTION, createOrSave, null, "CreateAlert"));
        items.add(new PageConfigMenuItem<String>(ResourceLookup.getString(R.string.SAVE_CHANGES), PageConfigMenuItem.MenuItemType.ACTION, createOrSave, null, "SaveChanges"));

        // Activate and Deactivate share one toggle, so the effect depends on the alert's current
        // state, not on the label picked.
        Runnable setActive = new Runnable() {
            @Override
            public void run() {
                delegate2.toggleActivation();
            }
        };
        items.add(new PageConfigMenuItem<String>(ResourceLookup.getString(R.string.DEACTIVATE), PageConfigMenuItem.MenuItemType.ACTION, setActive, null, "Deactivate"));
        items.add(new PageConfigMenuItem<String>(ResourceLookup.getString(R.string.ACTIVATE), PageConfigMenuItem.MenuItemType.ACTION, setActive, null, "Activate"));

        // Delete goes through the controller's onEdit rather than a separate handler here.
        items.add(new PageConfigMenuItem<String>(ResourceLookup.getString(R.string.DELETE), PageConfigMenuItem.MenuItemType.ACTION, new Runnable() {
            @Override
            public void run() {
                delegate2.onEdit();
            }
        }, null, "Delete"));
        return items;
    }

    /**
     * conditionSection and settingsSection are set only in setupDefaults, so getConditionsHeader
     * and getStatusView need it to have run.
     */
    private static class AlertEditFields extends AlertFormPanel {

        private SectionHolder conditionSection;
        private TextFieldHolder nameField;
        private TextFieldHolder emailField;
        private TextFieldHolder messageField;
        private SectionHolder settingsSection;

        public AlertEditFields(OrderRulesScreen screen) {
            super(screen);
        }

        @Override
        protected void createFields(OrderRulesScreen screen, Activity activity) {
            super.createFields(screen, activity);
            // Each field's bindModel copies one AlertInfo property into its text.
            emailField = new TextFieldHolder(screen, R.id.email_holder, R.id.email, Integer.MAX_VALUE, fieldChangeListener) {
                @Override
                public void bindModel(Object o) {
                    applyValue(((AlertInfo) o).getEmail());
                }
            };
            messageField = new TextFieldHolder(screen, R.id.message_holder, R.id.message, Integer.MAX_VALUE, fieldChangeListener) {
                @Override
                public void bindModel(Object o) {
                    String message = ((AlertInfo) o).getMessage();
                    // A stored message equal to the literal $MESSAGE$ is not applied, so the field
                    // keeps its current text.
                    if (!LogUtils.equalsText("$MESSAGE$", message)) {
                        applyValue(message);
                    }
                }
            };
        }

        @Override
        protected ConditionListRow createConditionsField(OrderRulesScreen screen) {
            return new ConditionListRow(screen, new ArrayList<>(), screen.findViewById(R.id.new_condition_holder), Integer.MAX_VALUE);
        }

        @Override
        protected TextConditionField createSummaryField(OrderRulesScreen screen) {
            // The name field is also returned as the base panel's summary field.
            nameField = new TextFieldHolder(screen, R.id.name_holder, R.id.name, Integer.MAX_VALUE, fieldChangeListener) {
                @Override
                public void bindModel(Object o) {
                    applyValue(((AlertInfo) o).getName());
                }
            };
            return nameField;
        }

        @Override
        protected void setupDefaults() {
            super.setupDefaults();
            conditionSection = new SectionHolder(screen, R.id.condition_section);
            settingsSection = new SectionHolder(screen, R.id.settings_section);
        }

        @Override
        protected void addFields() {
            // Email and message are added after the base panel's own fields.
            super.addFields();
            add(emailField);
            add(messageField);
        }

        @Override
        public void onMessage(String message, String email, boolean activatedWasChanged) {
            if (!activatedWasChanged) {
                setPopulating(true);
            }
            messageField.applyValue(message);
            emailField.applyValue(email);
            if (!activatedWasChanged) {
                setPopulating(false);
            }
        }

        @Override
        public void loadState(OrderRulesData state) {
            super.loadState(state);
            // Runs once after the next layout pass, removing itself first, then waits 1000 ms
            // before enabling hint animation on the three text fields.
            getView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    getView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    getView().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // A null handler means the view has been detached in the meantime, so
                            // the fields are left alone.
                            if (getView().getHandler() != null) {
                                nameField.hasSelectedValueInList();
                                emailField.hasSelectedValueInList();
                                messageField.hasSelectedValueInList();
                            }
                        }
                    }, 1000);
                }
            });
        }

        @Override
        public void loadDetails(SavedConditions details) {
            super.loadDetails(details);
            // The saved details' label overrides the message field after the base load.
            messageField.applyValue(details.getLabel());
        }

        private static abstract class TextFieldHolder extends TextConditionField {
            public TextFieldHolder(OrderRulesScreen screen, int id, int id2, int i, FieldRow.Listener listener) {
                super(screen.getActivity(), screen.findViewById(id), id2, i, listener);
            }

            /**
             * Only enables hint animation on the row view; the cast requires that row to be a
             * TextInputLayout.
             */
            public void hasSelectedValueInList() {
                ((TextInputLayout) getRowView()).setHintAnimationEnabled(true);
            }
        }

        private static class SectionHolder {
            private final TextView titleView;

            public TextView getTitle() {
                return titleView;
            }


            public SectionHolder(OrderRulesScreen screen, int id) {
                // Each section layout holds its own title view under R.id.title.
                this.titleView = (TextView) screen.findViewById(id).findViewById(R.id.title);
            }

        }

        @Override
        protected TextView getConditionsHeader() {
            return conditionSection.getTitle();
        }

        @Override
        protected TextView getStatusView() {
            return settingsSection.getTitle();
        }

        @Override
        protected String getAlertName() {
            return emailField.getText2();
        }

        @Override
        protected String getAlertMessage() {
            return messageField.getText2();
        }
    }

    /**
     * Adds the create/cancel and save panels, and layers the model's pending action over save,
     * close, error, discard and back handling.
     */
    private class AlertEditButtons extends AlertController {
        private final View createPanel;
        private final View buttonPanel;
        private final Button saveButton;

        public AlertEditButtons(OrderRulesScreen controllingActvity) {
            super(controllingActvity);
            createPanel = controllingActvity.findViewById(R.id.button_panel_create);
            buttonPanel = controllingActvity.findViewById(R.id.button_panel);
            saveButton = (Button) buttonPanel.findViewById(R.id.button_save);
            ViewUtils.setLabelKey(saveButton, null, "SAVE_BTN");
            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Save passes null as the second argument and Create passes true; both pass
                    // true first.
                    saveAlert(true, null);
                }
            });
            Button createButton = (Button) createPanel.findViewById(R.id.button_create);
            ViewUtils.setLabelKey(createButton, null, "CREATE_BTN");
            createButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveAlert(true, true);
                }
            });
            Button cancelButton = (Button) createPanel.findViewById(R.id.button_cancel);
            ViewUtils.setLabelKey(cancelButton, null, "CANCEL_BTN");
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancel closes through closeActivity, which runs a pending action instead
                    // when one is set.
                    closeActivity();
                }
            });
        }

        @Override
        protected AlertFormPanel createEditor() {
            return new AlertEditFields(activity);
        }

        @Override
        public void updateButtonVisibility() {
            // Exactly one panel shows: create while there is no alert id, save once there is one;
            // save is enabled only with unsaved changes.
            saveButton.setEnabled(hasUnsavedChanges());
            ViewUtils.setVisible(createPanel, getAlertId() == null);
            ViewUtils.setVisible(buttonPanel, getAlertId() != null);
        }

        @Override
        protected void saveAlertWithCallback(boolean silentSave, Boolean saveAsNew, final Runnable callback) {
            // With a pending action, the save is made non-silent, and the pending action runs
            // after the caller's callback inside the callback handed to the base; without one, the
            // arguments pass through unchanged.
            final Runnable pending = getAlert().getPendingAction();
            if (pending != null) {
                super.saveAlertWithCallback(false, saveAsNew, new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null)
                            callback.run();
                        pending.run();
                    }
                });
            } else {
                super.saveAlertWithCallback(silentSave, saveAsNew, callback);
            }
        }

        /**
         * Pending action used when setFinishAction gets null: finishing the activity.
         */
        private final Runnable finishAction = new Runnable() {
            @Override
            public void run() {
                activity.finish();
            }
        };

        protected void setFinishAction(Runnable action) {
            if (action == null)
                action = finishAction;
            getAlert().setPendingAction(action);
            // The action is stored before onBackPressed() so that closeActivity, if reached, runs
            // it instead of the default close.
            onBackPressed();
        }

        @Override
        protected void showError(String msg) {
            // An error drops the pending action so a failed save cannot run it later through
            // closeActivity.
            clearPendingAction();
            super.showError(msg);
        }

        @Override
        protected void closeActivity() {
            Runnable pending = getAlert().getPendingAction();
            if (pending != null) {
                pending.run();
            } else {
                super.closeActivity();
            }
        }

        @Override
        protected void onDiscard() {
            // Discarding changes also drops the pending action.
            clearPendingAction();
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_BACK) { // if they push back the pending action should be canceled
                clearPendingAction();
            }
            return super.onKeyDown(keyCode, event);
        }

        private void clearPendingAction() {
            // The cast selects the Runnable overload of setPendingAction for the null argument.
            getAlert().setPendingAction((Runnable) null);
        }
    }
}
