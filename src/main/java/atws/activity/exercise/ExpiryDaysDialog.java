/*
 * Lets the user choose how many days ahead the exercise list looks for expiring options. The
 * spinner offers recently used counts and also accepts typed text. OK checks the number, stores it
 * in the recent list and passes it to the activity. Cancel, a back press or an outside touch pass
 * null to the activity instead. Bad input shows a toast and sets a flag that the overridden
 * dismiss consumes, so the dialog stays open for another try. Show and dismiss do nothing once the
 * activity is finished.
 */
package atws.activity.exercise;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Toast;

import app.LogUtils;

import atws.app.R;
import atws.shared.app.ActivityAwareDialog;
import atws.shared.lang.ResourceLookup;
import atws.shared.persistent.PersistentSettings;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.ui.editor.ListSpinnerAdapter;
import atws.shared.ui.editor.TwsSpinnerEditor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class ExpiryDaysDialog extends AlertDialog {

    private final OptionExerciseListActivity activity;
    /**
     * Set by the OK handler on bad input. The dismiss call that AlertDialog makes after a button
     * click then clears the flag instead of closing the dialog.
     */
    private boolean suppressDismiss;

    ExpiryDaysDialog(OptionExerciseListActivity activity) {
        super(activity);
        this.activity = activity;

        setTitle(R.string.SELECT_EXPIRATION);
        setCanceledOnTouchOutside(true);
        
        View view = getLayoutInflater().inflate(R.layout.option_exercise_expiration_dlg, null);
        setView(view);
        
        setButton(BUTTON_POSITIVE, ResourceLookup.getString(R.string.OK_UPPERCASE), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                TwsSpinnerEditor daysSpinner = (TwsSpinnerEditor) findViewById(R.id.days);
                // Null text is read as empty, which fails parsing and ends in the not-a-number
                // branch below.
                String text = daysSpinner.getText() != null ? daysSpinner.getText().toString().trim() : "";
                try {
                    int expiringInDays = Integer.parseInt(text);
                    if (expiringInDays > 0) {
                        // Only values from 1 to 39999 are accepted. For example, 0 or -5 get the
                        // positive-value toast and 40000 gets the too-big toast.
                        if (expiringInDays < 40000) {
                            PersistentSettings settings = UserPersistentStorage.getSettings();
                            // Without stored settings the value is not saved, but the activity is
                            // still told to filter by it.
                            if (settings != null) {
                                settings.setExpiringInDays(expiringInDays);
                                saveRecentDay(text, settings);
                            }
                            activity.onFilterExpiry(text);
                            removeDialog2();
                        } else {
                            Toast.makeText(activity, R.string.SPECIFIED_VALUE_IS_TOO_BIG, Toast.LENGTH_SHORT).show();
                            suppressDismiss = true;
                        }
                    } else {
                        Toast.makeText(activity, R.string.VALUE_SHOULD_BE_POSITIVE, Toast.LENGTH_SHORT).show();
                        LogUtils.logFailure("ExpiringInDays should be positive. expiringInDays=" + expiringInDays);
                        suppressDismiss = true;
                    }
                } catch (NumberFormatException e) {
                    Toast.makeText(activity, R.string.VALUE_SHOULD_BE_A_NUMBER, Toast.LENGTH_SHORT).show();
                    LogUtils.logFailure("selected value is not a number. text=" + text);
                    suppressDismiss = true;
                }
            }

            /**
             * Saves items for spinner (recently used items up to 5)
             */
            private void saveRecentDay(String str, PersistentSettings settings) {
                // Recent values are kept as one string, with each entry followed by a semicolon;
                // split drops the trailing empty piece. Example: "10;20;" plus a new 30 becomes
                // "30;10;20;".
                List<String> daysList = new ArrayList<String>(Arrays.asList(settings.getRecentDays().split(";")));
                // A value already in the list stays where it is, so picking it again neither moves
                // nor duplicates it.
                if (!daysList.contains(str)) {
                    daysList.add(0, str);
                    int size = daysList.size();
                    // Adding to a full list of five gives six, and the last entry is removed to
                    // bring it back to five.
                    if (size > 5) {
                        daysList.remove(--size);
                    }
                    StringBuilder sb = new StringBuilder();
                    for (String s : daysList) {
                        sb.append(s).append(";");
                    }
                    settings.setRecentDays(sb.toString());
                }
            }
        });

        setButton(BUTTON_NEGATIVE, ResourceLookup.getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                removeDialog2();
                // Both cancel paths, this button and the cancel listener below, give the activity
                // null instead of a day count.
                activity.onFilterExpiry(null);
            }
        });
        
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                activity.onFilterExpiry(null);
            }
        });
        
        setupDaysSpinner(activity, view);
    }

    private void setupDaysSpinner(Context context, View view) {
        PersistentSettings settings = UserPersistentStorage.getSettings();
        final String[] days = (settings != null ? settings.getRecentDays() : "10;20").split(";"); // "10;20" - default values when no settings are available
        final TwsSpinnerEditor spinner = (TwsSpinnerEditor) view.findViewById(R.id.days);
        spinner.setImeOptions(EditorInfo.IME_ACTION_DONE);
        spinner.setAllowArbitraryText(true);
        spinner.setAdapter(new ListSpinnerAdapter<String>(context, R.layout.select_dialog_item_material, days));
        // The stored day count, or 10 without settings, is preselected by its text.
        spinner.setSelection(Integer.toString( ExerciseRowBuilder.getDaysSetting() ));
        spinner.setOnItemSelectedListener(new TwsSpinnerEditor.OnSelectionChangedListener() {
            @Override
            public void onItemSelected(TwsSpinnerEditor editor, int selectedItem) {
                // Picking a listed item copies its string into the editor text, which is the text
                // the OK handler reads.
                String value = days[selectedItem];
                spinner.setSelection(value);
            }
        });
    }

    public void removeDialog2() {
        getOwnerActivity().removeDialog(131);
    }
    
    @Override
    public void dismiss() {
        // Once the owning activity is finished, the dialog is not closed and the suppress flag is
        // left unchanged.
        if (!ActivityAwareDialog.isActivityFinished(getContext())) {
            if (suppressDismiss) {
                suppressDismiss = false;
            } else {
                super.dismiss();
            }
        }
    }

    @Override
    public void show() {
        if (!ActivityAwareDialog.isActivityFinished(getContext())) {
            super.show();
        }
    }
}
