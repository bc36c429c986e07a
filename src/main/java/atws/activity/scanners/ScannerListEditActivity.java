/*
 * Edits the list of scanners on top of the quotes edit activity, with rows supplied by a
 * ScannerSelectionController. Rows are marked for deletion with checkboxes. The number of marked
 * rows drives the toolbar title, whether the delete tool is visible and selection mode. Deleting
 * rebuilds the adapter's row list from the unmarked rows and sets a modified flag. That flag is
 * kept across state saves and, together with pending edits, decides hasChanges. Saving hands the
 * work to the controller's applyChanges.
 */
package atws.activity.scanners;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import atws.activity.quotes.edit.QuotesEditActivity;
import atws.app.R;
import atws.shared.activity.scanner.ActivityPageHost;
import atws.shared.activity.scanner.api.ScannerListItem;
import atws.shared.activity.scanner.ScannerSelectionController;
import atws.shared.lang.ResourceLookup;
import atws.shared.ui.TwsToolbar;
import atws.shared.ui.table.ArrayRowTableAdapter;
import atws.shared.ui.table.DeleteColumn;

import java.util.ArrayList;

public class ScannerListEditActivity extends QuotesEditActivity<ScannerSelectionController.SelectableScanner> implements ActivityPageHost {
    private ScannerSelectionController editController;
    private View deleteButton;
    /**
     * Becomes true once a row is deleted here or when restored as true; nothing in this class sets
     * it back to false.
     */
    private boolean contentModified;
    @Override
    protected ArrayRowTableAdapter<ScannerSelectionController.SelectableScanner> getTableModel() {
        return editController.getAdapter();
    }

    @Override
    protected int getTitleLayoutId() {
        return R.layout.window_title_scanner_edit_tools;
    }

    @Override
    protected boolean usesCustomTheme() {
        return true;
    }

    @Override
    protected void setUpActivity(Bundle savedInstanceState) {
        // Created before super.setUpActivity so getTableModel and onSetItems have a controller to
        // use.
        editController = new ScannerSelectionController();
        editController.setHost(this);

        // The bundle returned by the controller's saveState replaces the incoming one. That bundle
        // is what the base setup receives and what the modified flag is read from below.
        savedInstanceState = editController.saveState(savedInstanceState);
        super.setUpActivity(savedInstanceState);

        TwsToolbar tools = getToolbar();
        if (tools != null) {
            // Looked up in the custom title layout given by getTitleLayoutId.
            deleteButton = tools.findViewById(R.id.deleteTool);
            if (deleteButton != null) {
                deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteSelected();
                    }
                });
            }
        }

        // Defaults to false when the bundle holds no saved flag.
        contentModified = savedInstanceState.getBoolean("atws.form.quotes.quotesPageContentModifiedFlag", false);

        updateTitle();
    }

    @Override
    public void onSelectionChanged() {
        updateTitle();
    }


    @Override
    protected void onSetItems(Bundle bundle, String key, String[] itemsArray, boolean[] namesArray) {
        editController.setItems(itemsArray, namesArray);
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public ScannerListItem getPage(int index) {
        return getItemAt(index);
    }

    @Override
    protected boolean hasNavMenu() {
        return true;
    }

    public final void updateTitle() {
        int selCount = countSelected();
        // Example: with 3 rows checked the title is "3 " followed by the SELECTED string; with
        // none it shows the EDIT string.
        getToolbar().setTitleText(selCount > 0 ? selCount + " " + ResourceLookup.getString(R.string.SELECTED) : ResourceLookup.getString(R.string.EDIT));

        // The delete tool is shown, and selection mode is on, only while at least one row is
        // checked.
        deleteButton.setVisibility(selCount > 0 ? View.VISIBLE : View.GONE);
        setSelectionMode(selCount > 0);
    }


    private void deleteSelected() {
        // With nothing checked, nothing is deleted and contentModified is left unchanged.
        if (countSelected() >0 ) {
            ArrayList<ScannerSelectionController.SelectableScanner> rows = editController.getAdapter().getRowList();

            ArrayList<ScannerSelectionController.SelectableScanner> undeletedRes = new ArrayList<>();
            // Unchecked rows are copied in their existing order; each checked row is dropped and
            // marks the content as modified.
            for(int i = 0; i < rows.size(); i++) {
                ScannerSelectionController.SelectableScanner row = rows.get(i);
                if (!row.isDeleteChecked()) {
                    undeletedRes.add(row);
                } else {
                    contentModified = true;
                }
            }
            replaceItems(undeletedRes);
        }
    }

    private int countSelected() {
        int selCount = 0;
        for(DeleteColumn.Deletable s : editController.getAdapter().getRows()) {
            selCount = s.isDeleteChecked() ? selCount + 1 : selCount;
        }
        return selCount;
    }


    private void replaceItems(ArrayList<ScannerSelectionController.SelectableScanner> undeletedRes) {
        // The adapter's own row list is cleared and refilled in place, then refreshed. The title
        // is recomputed, and after a delete the checked count is zero.
        editController.getAdapter().getRowList().clear();
        editController.getAdapter().getRowList().addAll(undeletedRes);
        editController.getAdapter().refresh();
        updateTitle();
    }

    @Override
    protected void onSaveState(Bundle outState) {
        super.onSaveState(outState);
        // hasChanges is stored, so pending edits also count as modified after a restore.
        outState.putBoolean("atws.form.quotes.quotesPageContentModifiedFlag", hasChanges());
    }

    /** Saving keeps the unchecked scanners in the store, in their order, and returns to the list. */
    @Override
    protected void saveAndFinish() {
        editController.applyChanges();
    }

    @Override
    protected boolean hasChanges() {
        return contentModified || hasPendingEdits();
    }

    @Override
    protected void resetSelection(Intent data) {
        // Every row's delete mark is cleared before the controller's selection and the base reset
        // are cleared.
        int cnt = getTableModel().getCount();
        for(int i=0; i<cnt; i++) {
            getItemAt(i).setDeleteChecked(false);
        }
        editController.clearSelection();
        super.resetSelection(data);
    }
}
