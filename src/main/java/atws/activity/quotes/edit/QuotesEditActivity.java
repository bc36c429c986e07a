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
 * Editor of the items of one list (a watchlist page, the scanners): items can be reordered and
 * checked for deletion. The items come in the intent as keys; on save the remaining keys go back
 * to the caller in their new order.
 *
 * @param <RowType> - type of the edited rows.
 */
public abstract class QuotesEditActivity<RowType extends Row> extends BaseActivity<BaseSubscription<?>>
        implements ListEditorView.RowSelectionListener {

    protected static final String ITEMS = "atws.form.quotes.quotesPageContent";
    protected static final String ITEMS_MODIFIED = "atws.form.quotes.quotesPageContentModified";
    protected static final String LIST_KEY = "atws.form.quotes.id_or_name";
    private static final String SELECTION = "atws.selected_items";

    private ListEditorView<RowType> listView;
    private String[] originalItems;
    private boolean selectionMode;

    protected abstract ArrayRowTableAdapter<RowType> getTableModel();

    /**
     * Builds the rows from the item keys and their checks (either may be null).
     */
    protected abstract void onSetItems(Bundle bundle, String key, String[] itemsArray, boolean[] selection);

    /**
     * Called when rows were checked or unchecked.
     */
    public abstract void onSelectionChanged();

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        setUpActivity(savedInstanceState);
    }

    protected void setUpActivity(Bundle savedInstanceState) {
        setContentView(R.layout.list_editor);
        originalItems = getIntent().getStringArrayExtra(ITEMS);
        Bundle extras = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
        String key = extras != null ? extras.getString(LIST_KEY) : null;
        // The rows as last edited when the bundle holds them, else the items the editor was given.
        String[] items = extras != null ? extras.getStringArray(extras.containsKey(ITEMS_MODIFIED) ? ITEMS_MODIFIED : ITEMS) : null;
        boolean[] selection = extras != null ? extras.getBooleanArray(SELECTION) : null;
        onSetItems(savedInstanceState, key, items, selection);

        listView = (ListEditorView<RowType>) findViewById(R.id.editor_list);
        listView.setAdapter(getTableModel());
        listView.setRowSelectionListener(this);
        findViewById(R.id.add_button).setVisibility(android.view.View.GONE);
    }

    protected ListEditorView<RowType> getListView() {
        return listView;
    }

    @Override
    public void onRowSelectionChanged() {
        onSelectionChanged();
    }

    protected RowType getItemAt(int index) {
        return getTableModel().getRowAt(index);
    }

    /**
     * The keys of the rows in their current order.
     */
    protected String[] getItemKeys() {
        int count = getTableModel().getCount();
        String[] keys = new String[count];
        for (int i = 0; i < count; i++) {
            RowType row = getItemAt(i);
            keys[i] = row instanceof ScannerListItem ? ((ScannerListItem) row).getName() : String.valueOf(row.getCaption());
        }
        return keys;
    }

    /**
     * In selection mode Back clears the checks instead of leaving the editor.
     */
    protected void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
    }

    protected boolean isSelectionMode() {
        return selectionMode;
    }

    /**
     * True when the rows differ from the items the editor was started with.
     */
    protected boolean hasPendingEdits() {
        return !Arrays.equals(originalItems, getItemKeys());
    }

    protected boolean hasChanges() {
        return hasPendingEdits();
    }

    /**
     * Clears the checks and leaves selection mode.
     */
    protected void resetSelection(Intent data) {
        setSelectionMode(false);
        getTableModel().refresh();
        onSelectionChanged();
    }

    @Override
    protected void onSaveState(Bundle outState) {
        super.onSaveState(outState);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            outState.putString(LIST_KEY, extras.getString(LIST_KEY));
        }
        outState.putStringArray(ITEMS_MODIFIED, getItemKeys());
    }

    /**
     * Returns the remaining keys in their new order to the caller and closes the editor.
     */
    protected void saveAndFinish() {
        Intent data = new Intent();
        data.putExtra(ITEMS_MODIFIED, getItemKeys());
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (selectionMode) {
                resetSelection(null);
                return true;
            }
            if (hasChanges()) {
                new AlertDialog.Builder(this)
                        .setMessage(ResourceLookup.getString(R.string.SAVE_CHANGES))
                        .setPositiveButton(ResourceLookup.getString(R.string.SAVE), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                saveAndFinish();
                            }
                        })
                        .setNegativeButton(ResourceLookup.getString(R.string.DISCARD), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                        .show();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }
}
