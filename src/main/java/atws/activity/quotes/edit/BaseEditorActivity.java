/*
 * Runs a list editor screen: on create it takes the list name, item keys and checks from the saved
 * state when the activity is recreated, otherwise from the launch intent, and hands them to
 * loadColumns, which builds the adapter the list view then shows. A modified flag, set on every
 * row selection change, and the initial item order are saved with the current order across
 * recreation. Pressing back with unsaved changes opens a dialog whose buttons either apply the
 * changes or finish without saving.
 */
package atws.activity.quotes.edit;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;

import app.rows.Row;

import atws.activity.base.BaseActivity;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.scanner.api.ScannerListItem;
import atws.shared.lang.ResourceLookup;
import atws.shared.ui.TwsToolbar;
import atws.shared.ui.table.ArrayRowTableAdapter;

/**
 * Editor of an ordered list of items: rows can be dragged to a new place and checked. The
 * order and the checks survive recreation; leaving with unsaved changes asks to save or discard.
 *
 * @param <RowType> - type of the edited rows.
 */
public abstract class BaseEditorActivity<RowType extends Row> extends BaseActivity<BaseSubscription<?>>
        implements ListEditorView.RowSelectionListener {

    /**
     * Bundle keys; LIST_NAME and LIST_ITEMS are shared with subclasses and are also read from the
     * intent that starts the editor.
     */
    protected static final String LIST_NAME = "atws.editor.list_name";
    protected static final String LIST_ITEMS = "atws.editor.list_items";
    private static final String INITIAL_ITEMS = "atws.editor.initial_items";
    private static final String MODIFIED = "atws.editor.modified";

    private ListEditorView<RowType> listView;
    private String[] initialColumns;
    private boolean modified;

    protected abstract int getTitleResId();

    protected abstract ArrayRowTableAdapter<RowType> getAdapter();

    protected abstract boolean allowsAdding();

    /**
     * The layout of the editor's title bar.
     */
    protected abstract int getLayoutResId();

    protected abstract boolean showsCheckBoxes();

    public abstract void onAddItem();

    /**
     * Builds the adapter. listColumns is null on first start; on recreation it is the saved order
     * of the item keys and selected the saved checks.
     */
    protected abstract void loadColumns(Bundle savedInstanceState, String listName, String[] listColumns, boolean[] selectedColumns);

    /**
     * Saves and closes the editor.
     */
    protected abstract void applyChanges(Intent data);

    @Override
    protected int getTitleLayoutId() {
        return getLayoutResId();
    }

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        setContentView(R.layout.list_editor);
        // Saved state wins over the intent, so a recreated editor shows the order the user left
        // rather than the starting one.
        Bundle extras = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
        String listName = extras != null ? extras.getString(LIST_NAME) : null;
        String[] listColumns = extras != null ? extras.getStringArray(LIST_ITEMS) : null;
        boolean[] selected = extras != null ? extras.getBooleanArray("atws.selected_items") : null;
        // On first start initialColumns stays null and modified stays false until a subclass calls
        // setInitialColumns or a row changes.
        if (savedInstanceState != null) {
            initialColumns = savedInstanceState.getStringArray(INITIAL_ITEMS);
            modified = savedInstanceState.getBoolean(MODIFIED, false);
        }
        // Runs before getAdapter below, because subclasses build the adapter in loadColumns.
        loadColumns(savedInstanceState, listName, listColumns, selected);

        listView = (ListEditorView<RowType>) findViewById(R.id.editor_list);
        listView.setAdapter(getAdapter());
        listView.setRowSelectionListener(this);

        View addButton = findViewById(R.id.add_button);
        // The click listener is attached either way; a hidden button cannot be clicked.
        addButton.setVisibility(allowsAdding() ? View.VISIBLE : View.GONE);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAddItem();
            }
        });

        TwsToolbar toolbar = getToolbar();
        if (toolbar != null) {
            toolbar.setTitleText(ResourceLookup.getString(getTitleResId()));
        }
    }

    protected ListEditorView<RowType> getListView() {
        return listView;
    }

    protected void setInitialColumns(String[] columns) {
        initialColumns = columns;
    }

    protected String[] getInitialColumns() {
        return initialColumns;
    }

    @Override
    public void onRowSelectionChanged() {
        // Any selection change counts, even one that restores the earlier state.
        modified = true;
    }

    /**
     * The keys of the rows in their current order.
     */
    protected String[] getCurrentKeys() {
        // Keys follow the adapter order, so a dragged row appears at its new place. Scanner items
        // use their name; other rows use their caption, and a null caption becomes the text
        // "null".
        int count = getAdapter().getCount();
        String[] keys = new String[count];
        for (int i = 0; i < count; i++) {
            RowType row = getAdapter().getRowAt(i);
            keys[i] = row instanceof ScannerListItem ? ((ScannerListItem) row).getName() : String.valueOf(row.getCaption());
        }
        return keys;
    }

    @Override
    protected void onSaveState(Bundle outState) {
        super.onSaveState(outState);
        saveEditorState(outState);
    }

    /**
     * Saves the list: its name, the item order and the editor's own state.
     */
    protected void saveEditorState(Bundle outState) {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // The list name is copied from the launch intent, which the activity keeps on
            // recreation, so every saved state carries it when the intent had one.
            outState.putString(LIST_NAME, extras.getString(LIST_NAME));
        }
        outState.putStringArray(LIST_ITEMS, getCurrentKeys());
        // initialColumns may be null here; the saved null is read back as null.
        outState.putStringArray(INITIAL_ITEMS, initialColumns);
        outState.putBoolean(MODIFIED, modified);
    }

    /**
     * Rows checked or unchecked count as changes; subclasses add their own checks.
     */
    protected boolean hasUnsavedChanges() {
        return modified;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the key, so the activity stays open until a dialog choice is
        // made.
        if (keyCode == KeyEvent.KEYCODE_BACK && hasUnsavedChanges()) {
            confirmLeave();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void confirmLeave() {
        new AlertDialog.Builder(this)
                .setMessage(ResourceLookup.getString(R.string.SAVE_CHANGES))
                .setPositiveButton(ResourceLookup.getString(R.string.SAVE), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Saves through the subclass with no result intent.
                        applyChanges(null);
                    }
                })
                .setNegativeButton(ResourceLookup.getString(R.string.DISCARD), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Leaves without applying the edits.
                        finish();
                    }
                })
                .show();
    }
}
