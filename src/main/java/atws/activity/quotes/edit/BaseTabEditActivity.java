package atws.activity.quotes.edit;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;

import app.rows.Row;

import atws.activity.base.BaseActivity;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.scanner.api.ScannerListItem;
import atws.shared.lang.ResourceLookup;
import atws.shared.ui.table.ArrayRowTableAdapter;

import java.util.Arrays;

/**
 * Editor of a list of tabs: the tabs can be reordered and checked. The tab names come in the
 * intent; the editor remembers the last saved names to tell whether the list changed. Leaving
 * with changes asks to save or discard; in action mode (rows checked) Back clears the checks.
 *
 * @param <RowType> - type of the tab rows.
 */
public abstract class BaseTabEditActivity<RowType extends Row> extends BaseActivity<BaseSubscription<?>>
        implements ListEditorView.RowSelectionListener {

    protected static final String TAB_NAMES = "atws.form.quotes.quotesPageContent";
    protected static final String CURRENT_TAB = "atws.form.quotes.id_or_name";
    private static final String CURRENT_NAMES = "atws.form.quotes.currentTabNames";
    private static final String SELECTION = "atws.selected_items";

    private ListEditorView<RowType> listView;
    private String[] savedNames;
    private boolean actionMode;

    protected abstract int getToolbarLayout();

    protected abstract boolean isFabAllowed();

    protected abstract int getContentLayout();

    protected abstract ArrayRowTableAdapter<RowType> getRowAdapter();

    /**
     * Builds the adapter from the tab names and their checks (either may be null).
     */
    protected abstract void initAdapter(Bundle savedInstanceState, String tab, String[] tabNames, boolean[] tabSelection);

    protected abstract boolean hasUnsavedChanges();

    @Override
    protected int getTitleLayoutId() {
        return getToolbarLayout();
    }

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        setContentView(getContentLayout());
        savedNames = getIntent().getStringArrayExtra(TAB_NAMES);
        Bundle extras = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
        String tab = extras != null ? extras.getString(CURRENT_TAB) : null;
        String[] names = savedInstanceState != null ? savedInstanceState.getStringArray(CURRENT_NAMES) : savedNames;
        boolean[] selection = extras != null ? extras.getBooleanArray(SELECTION) : null;
        if (savedInstanceState != null && savedInstanceState.containsKey(TAB_NAMES)) {
            savedNames = savedInstanceState.getStringArray(TAB_NAMES);
        }
        initAdapter(savedInstanceState, tab, names, selection);

        listView = (ListEditorView<RowType>) findViewById(R.id.editor_list);
        listView.setAdapter(getRowAdapter());
        listView.setRowSelectionListener(this);
        findViewById(R.id.add_button).setVisibility(isFabAllowed() ? android.view.View.VISIBLE : android.view.View.GONE);
    }

    protected ListEditorView<RowType> getListView() {
        return listView;
    }

    protected RowType getRowAt(int index) {
        return getRowAdapter().getRowAt(index);
    }

    /**
     * The names of the rows in their current order.
     */
    protected String[] getCurrentNames() {
        ArrayRowTableAdapter<RowType> adapter = getRowAdapter();
        int count = adapter == null ? 0 : adapter.getCount();
        String[] names = new String[count];
        for (int i = 0; i < count; i++) {
            RowType row = adapter.getRowAt(i);
            names[i] = row instanceof ScannerListItem ? ((ScannerListItem) row).getName() : String.valueOf(row.getCaption());
        }
        return names;
    }

    /**
     * Takes the given names as the saved state of the list.
     */
    protected void applyTabNames(String[] tabNames) {
        savedNames = tabNames;
        getIntent().putExtra(TAB_NAMES, tabNames);
    }

    /**
     * True when the rows differ from the last saved names.
     */
    protected boolean isContentChanged() {
        return !Arrays.equals(savedNames, getCurrentNames());
    }

    protected void setActionMode(boolean actionMode) {
        this.actionMode = actionMode;
    }

    protected boolean isActionMode() {
        return actionMode;
    }

    /**
     * A confirmation can be shown only while the screen is up and its state not yet saved.
     */
    protected boolean canShowConfirm() {
        return !isFinishing() && !getReceiver().isSaveInstance() && allowedToShow();
    }

    protected void finishWithResult(Intent data) {
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    /**
     * Leaves without saving the rows; by default just closes.
     */
    protected void finishWithSavedTabs() {
        finish();
    }

    /**
     * Takes the saved tab names from the intent, when it has them, and leaves action mode.
     */
    protected void restoreFromIntent(Intent intent) {
        if (intent.hasExtra(TAB_NAMES)) {
            savedNames = intent.getStringArrayExtra(TAB_NAMES);
        }
        setActionMode(false);
    }

    @Override
    protected void onSaveInstanceStateGuarded(Bundle outState) {
        super.onSaveInstanceStateGuarded(outState);
        outState.putStringArray(TAB_NAMES, savedNames);
        outState.putStringArray(CURRENT_NAMES, getCurrentNames());
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            outState.putString(CURRENT_TAB, extras.getString(CURRENT_TAB));
        }
    }

    private void clearChecks() {
        for (RowType row : getRowAdapter().getRows()) {
            if (row instanceof ScannerListItem) {
                ((ScannerListItem) row).setDeleteChecked(false);
            }
        }
        getRowAdapter().notifyDataSetChanged();
        onRowSelectionChanged();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (actionMode) {
                clearChecks();
                return true;
            }
            if (hasUnsavedChanges() && canShowConfirm()) {
                new AlertDialog.Builder(this)
                        .setMessage(ResourceLookup.getString(R.string.SAVE_CHANGES))
                        .setPositiveButton(ResourceLookup.getString(R.string.SAVE), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finishWithResult(null);
                            }
                        })
                        .setNegativeButton(ResourceLookup.getString(R.string.DISCARD), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finishWithSavedTabs();
                            }
                        })
                        .show();
                return true;
            }
            finishWithSavedTabs();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
