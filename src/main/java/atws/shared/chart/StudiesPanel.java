/*
 * Builds a vertical LinearLayout with a container of rows and, below it, a button that opens the
 * study picker. The rows come from StudyManager's current selection. Tapping a study name toggles
 * its parameter editors. At most one row is open at a time, tracked by openParams and openHolder.
 * Every path that changes the selection ends in onSelectionChanged: closing an editor whose values
 * changed, removing a study, or a picker that changed the study count. onSelectionChanged writes
 * the serialized selection to AppPreferences and then notifies the listener. refresh() rebuilds
 * rows and drops open editors without storing them, so the remove and add paths call collapseAll()
 * first.
 */
package atws.shared.chart;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.LogUtils;
import atws.shared.AppResources;
import atws.shared.lang.ResourceLookup;
import atws.shared.persistent.AppPreferences;
import chart.Study;
import chart.StudyManager;
import chart.StudyParameter;

/**
 * Studies part of the chart settings: one row a selected study, whose parameters open below it
 * on a tap, a remove button a row, and a button that opens the study picker. Every change is
 * saved to the preferences and reported to the listener, which requests the chart again.
 */
class StudiesPanel {
    private final ChartSettingsDialog dialog;
    private final String ownerName;
    private final ChartSettingsHelper.Listener listener;
    private final Context context;
    private final LinearLayout view;
    private final LinearLayout rows;
    private final Button addButton;
    private AddStudyDialog addDialog;
    /** Parameters of the study whose editors are open, or null while all rows are collapsed. */
    private StudyParamsWrapper openParams;
    /**
     * Params container of the open row. The name click handler compares it by identity to tell a
     * tap on the open row (close only) from a tap on another row (close, then open).
     */
    private ViewGroup openHolder;

    StudiesPanel(ChartSettingsDialog dialog, String ownerName, ChartSettingsHelper.Listener listener) {
        this.dialog = dialog;
        this.ownerName = ownerName;
        this.listener = listener;
        context = dialog.getContext();

        view = new LinearLayout(context);
        view.setOrientation(LinearLayout.VERTICAL);
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        // Rows live in their own container above the add button, so refresh can clear them without
        // touching the button.
        view.addView(rows, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        addButton = new Button(context);
        addButton.setText(ResourceLookup.getString(AppResources.StringRes.SELECT_STUDY));
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAddDialog();
            }
        });
        view.addView(addButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        refresh();
        updateEnabled();
    }

    View getView() {
        return view;
    }

    /** Rebuilds the rows from the studies selected now; open parameter editors are closed. */
    void refresh() {
        // The open state is dropped here without storing editor values into the study, unlike
        // collapseAll.
        openParams = null;
        openHolder = null;
        rows.removeAllViews();
        for (Study study : StudyManager.getSelectedStudies()) {
            rows.addView(createRow(study));
        }
        updateEnabled();
    }

    /**
     * Closes the open parameter editors. Values picked there are stored into the study first, and
     * a change is saved and reported.
     */
    void collapseAll() {
        // The fields are cleared before anything else, so a nested call reached through
        // onSelectionChanged and the listener finds no open row and does not repeat this work.
        StudyParamsWrapper params = openParams;
        ViewGroup holder = openHolder;
        openParams = null;
        openHolder = null;
        if (params != null) {
            // Change detection compares the key-value text before and after params.refresh()
            // stores the picked values. A period moved from 14 to 20 gives different text and is
            // saved. Opening and closing without edits gives equal text, so nothing is saved.
            String before = params.toKeyValues();
            params.refresh();
            if (holder != null) {
                holder.removeAllViews();
                holder.setVisibility(View.GONE);
            }
            if (!LogUtils.equalsSafe(before, params.toKeyValues())) {
                onSelectionChanged();
            }
        }
    }

    /** The studies can be edited only while chart studies are switched on. */
    void updateEnabled() {
        // The preference is read on each call, so a caller must call this again after the chart
        // studies setting changes.
        boolean enabled = AppPreferences.instance.isChartStudies();
        addButton.setEnabled(enabled);
        // ViewGroup.setEnabled does not reach its children, so setEnabled walks the tree and sets
        // every descendant view.
        setEnabled(rows, enabled);
    }

    void dismiss() {
        // The field is cleared first. Dismissing still fires the picker's own listener, which
        // refreshes the rows and reports a change in count.
        AddStudyDialog picker = addDialog;
        addDialog = null;
        if (picker != null && picker.isShowing()) {
            picker.dismiss();
        }
    }

    private static void setEnabled(View view, boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setEnabled(group.getChildAt(i), enabled);
            }
        }
    }

    private View createRow(final Study study) {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.VERTICAL);

        LinearLayout header = new LinearLayout(context);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);

        TextView name = new TextView(context);
        String title = study.getTitle();
        // Falls back to the study name when the title is empty.
        name.setText(LogUtils.isNotEmpty(title) ? title : study.getName());
        // Zero width with weight 1 makes the name take the remaining width, which pushes the
        // remove button to the end of the row.
        header.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        Button remove = new Button(context);
        remove.setText(ResourceLookup.getString(AppResources.StringRes.REMOVE));
        header.addView(remove, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        row.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        final LinearLayout params = new LinearLayout(context);
        params.setOrientation(LinearLayout.VERTICAL);
        params.setVisibility(View.GONE);
        row.addView(params, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Must be read before collapseAll, which sets openHolder to null.
                boolean wasOpen = openHolder == params;
                collapseAll();
                // A study with no parameters never opens, so a tap on it only closes the row that
                // was open.
                if (!wasOpen && !study.getParameters().isEmpty()) {
                    openParams(study, params);
                }
            }
        });
        remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pending edits are stored, and reported if they changed, before the study is
                // removed. refresh then rebuilds the rows without it, and the removal is saved.
                collapseAll();
                StudyManager.removeSelectedStudy(study);
                refresh();
                onSelectionChanged();
            }
        });
        return row;
    }

    /** Adds an editor a parameter: a list for choices, a range of values for numbers. */
    private void openParams(Study study, ViewGroup holder) {
        // The wrapper works over the study's own parameter list. collapseAll later uses it to
        // store and compare values.
        StudyParamsWrapper wrapper = new StudyParamsWrapper(ownerName, study.getParameters());
        for (StudyParameter parameter : study.getParameters()) {
            // a row of its own a parameter: its editor looks its spinner up within it
            LinearLayout row = new LinearLayout(context);
            holder.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // A parameter of any other type gets an empty row and no editor.
            if (parameter instanceof StudyParameter.StudyParameterChoice) {
                new StudyChoiceEditor(row, (StudyParameter.StudyParameterChoice) parameter, wrapper);
            } else if (parameter instanceof StudyParameter.StudyParameterDouble) {
                StudyDoubleEditor editor = new StudyDoubleEditor(context, row, (StudyParameter.StudyParameterDouble) parameter, wrapper);
                // The editor is built first and then given the parameter's current value to show.
                editor.setValue(parameter.getValue());
            } else if (parameter instanceof StudyParameter.StudyParameterInteger) {
                StudySpinnerParamEditor editor = new ChartValueEditor(context, row, (StudyParameter.StudyParameterInteger) parameter, wrapper);
                editor.setValue(parameter.getValue());
            }
        }
        holder.setVisibility(View.VISIBLE);
        // Set only after all editors exist, so collapseAll sees a complete open row.
        openParams = wrapper;
        openHolder = holder;
    }

    private void openAddDialog() {
        collapseAll();
        // Without an owner activity the picker cannot be shown. The failure is logged and nothing
        // opens.
        Activity activity = dialog.getOwnerActivity();
        if (activity == null) {
            LogUtils.logFailure("StudiesPanel: no activity to open the study picker from");
            return;
        }
        // Only the count is compared on dismiss. For example, 2 studies before and 3 after means
        // one was added, so the selection is saved.
        final int countBefore = StudyManager.getSelectedStudies().length;
        addDialog = new AddStudyDialog(activity, ResourceLookup.getString(AppResources.StringRes.SELECT_STUDY), dialog.isDark());
        addDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                // Cleared so that dismiss() does not act on a picker that is already closed.
                addDialog = null;
                refresh();
                // The picker adds the chosen studies to the selection itself.
                if (StudyManager.getSelectedStudies().length != countBefore) {
                    onSelectionChanged();
                }
            }
        });
        addDialog.show();
    }

    private void onSelectionChanged() {
        // The whole selection is serialized and stored before the listener runs, so the chart it
        // requests reads the saved state.
        AppPreferences.instance.setChartUserStudiesConfig(StudyManager.serializeSelection());
        listener.onChanged();
    }
}
