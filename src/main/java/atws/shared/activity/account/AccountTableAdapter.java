/*
 * Drives a one-column account table whose ValueListAdapter column holds the model's header
 * strings. A ViewSwitcher shows child 0 when there are no rows and child 1 when there are. Model
 * callbacks such as onDataChanged and onDataInvalidated post runnables to the UI thread, and each
 * runnable calls updateViews before notifying observers. bindViews supplies the views that
 * updateViews touches, and clearViews drops them; until then the switcher step is skipped. The
 * pending-account disclaimer is created once from the root view and released through
 * releasePendingDisclaimer.
 */
package atws.shared.activity.account;

import android.app.Activity;
import android.view.View;
import android.widget.ViewSwitcher;

import atws.shared.AppResources;
import atws.shared.ui.component.AccountChoicerView;
import atws.shared.ui.table.BoundTableAdapter;
import atws.shared.ui.table.ProxyTableModel;
import atws.shared.ui.table.TableColumn;
import atws.shared.util.ViewUtils;

/**
 * Table adapter for the account data values.
 */
public class AccountTableAdapter extends BoundTableAdapter {

    private ViewSwitcher viewSwitcher;
    private final ValueListAdapter valueListAdapter;
    private final View rootView;
    private View textColumnView;
    private View columnView;
    private View multipleColumnView;
    private final PendingAccountDisclaimer summaryController;

    public AccountTableAdapter(
            Activity activity,
            View rootView,
            AccountSummaryItem model,
            ValueListAdapter valueAdapter,
            int tableId) {
        super(activity, model, tableId, new TableColumn[]{valueAdapter});
        this.valueListAdapter = valueAdapter;
        this.rootView = rootView;
        View choiceView = this.rootView.findViewById(AppResources.ViewIds.acc_spinner);
        // A spinner of another type, or none, gives a null choicer; the disclaimer then skips
        // registering its listener with it.
        AccountChoicerView choicer = choiceView instanceof AccountChoicerView ? (AccountChoicerView) choiceView : null;
        summaryController = new PendingAccountDisclaimer(rootView, choicer);
    }

    public AccountSummaryItem getSelectedItem() {
        // Expects the model to be an AccountSummaryItem, as passed to the constructor or built by
        // createModel; any other type fails the cast.
        return (AccountSummaryItem) getModel();
    }

    public PendingAccountDisclaimer getPendingAccountDisclaimer() {
        return summaryController;
    }

    @Override
    protected ProxyTableModel createModel(BoundTableAdapter adapter) {
        return new AccountSummaryItem(adapter);
    }

    @Override
    public void onDataChanged() {
        // Android views may only be changed on the UI thread, so the view and adapter updates are
        // posted there rather than run on the caller's thread.
        runOnUiThread(notifyChangedRunnable);
    }

    /**
     * The model tells of the reply's rows under this name: the views switch to the table as for
     * onDataChanged.
     */
    @Override
    public void onDataSetChanged() {
        onDataChanged();
    }

    public void onDataInvalidated() {
        runOnUiThread(invalidateRunnable);
    }

    /**
     * Shared by onDataChanged and onDataSetChanged; updateViews runs first so column values and
     * selection are current before the list redraws.
     */
    private final Runnable notifyChangedRunnable = new Runnable() {
        @Override
        public void run() {
            updateViews(-1);
            AccountTableAdapter.this.notifyDataSetChanged();
        }
    };

    /**
     * Same as notifyChangedRunnable, but ends with notifyDataSetInvalidated instead of a change
     * notice.
     */
    private Runnable invalidateRunnable = new Runnable() {
        @Override
        public void run() {
            updateViews(-1);
            AccountTableAdapter.this.notifyDataSetInvalidated();
        }
    };

    @Override
    public void bind() {
        // Mark text views at the time adapter gets bound to the Model
        if (textColumnView != null)
            textColumnView.setId(AppResources.ViewIds.text_column_1);
        if (columnView != null)
            columnView.setId(AppResources.ViewIds.column_1);
        // Ids are restored before super.bind runs, mirroring unbind, which resets them to -1
        // before super.unbind.
        super.bind();
    }

    @Override
    public void unbind() {
        // Unmark the text views
        if (textColumnView != null)
            textColumnView.setId(-1);
        if (columnView != null)
            columnView.setId(-1);
        super.unbind();
    }

    public void bindViews(
            ViewSwitcher viewSwitcher,
            View tableContainer,
            View rightContainer) {

        this.viewSwitcher = viewSwitcher;
        this.multipleColumnView = tableContainer;
        this.textColumnView = multipleColumnView.findViewById(
                AppResources.ViewIds.text_column_1
        );
        this.columnView = rightContainer;

        // Same rule as updateViews: child 1 (the table) when rows exist, child 0 otherwise.
        if (getCount() > 0) {
            this.viewSwitcher.setDisplayedChild(1);
        } else
            this.viewSwitcher.setDisplayedChild(0);

        // An unbound adapter clears the ids so lookups by id on the root miss these views; a bound
        // one instead refreshes everything through updateViews.
        if (!isBoundToModel()) {
            // Unmark the text views
            textColumnView.setId(-1);
            columnView.setId(-1);

        } else {
            updateViews(-1);
        }
    }

    /*
     * Reset the references to the views.
     */
    public void clearViews() {
        viewSwitcher = null;
        columnView = null;
        textColumnView = null;
        multipleColumnView = null;
    }

    public void applySelectedAccount() {
        // Copies the value list's selection into the model as its period; toggleMultiple sets the
        // list first and relies on this copy.
        getSelectedItem().setPeriod(valueListAdapter.getSelectedIndex());
    }

    /**
     * Moves the multiple-value column to the next value (period), wrapping around, and applies it
     * to the model.
     */
    public void toggleMultiple() {
        AccountSummaryItem summary = getSelectedItem();
        int count = summary.getAccountSummary().size();
        // With one header or none there is nothing to cycle through.
        if (count > 1) {
            // Example: with 3 headers and period 2, (2 + 1) % 3 gives 0, so the selection wraps to
            // the first header.
            isInViewPort((summary.getPeriod() + 1) % count);
            applySelectedAccount();
            refreshRows();
        }
    }

    public void isInViewPort(int selectedPosition) {
        valueListAdapter.setSelectedIndex(selectedPosition);
    }

    /**
     * Update the views with the most recent data.
     *
     * @param selectedPosition if non-negative then is used as the selected row position.
     */
    private void updateViews(int selectedPosition) {
        if (viewSwitcher != null) {
            if (getCount() > 0) {
                viewSwitcher.setDisplayedChild(1);
            } else
                viewSwitcher.setDisplayedChild(0);
        }

        // The header strings become the column's values; a selection past the new end, such as
        // index 3 with only 2 headers, is reset to 0.
        String[] columnValues = getSelectedItem().getAccountSummary().toStringArray();
        valueListAdapter.setValues(columnValues);

        if (valueListAdapter.getSelectedIndex() >= columnValues.length) {
            valueListAdapter.setSelectedIndex(0);
        }

        // Update cached references to the views
        if (!ViewUtils.isPhone()) {
            // On non-phones the cached views are looked up again from the root on every update;
            // phones keep the views bindViews supplied.
            multipleColumnView = rootView.findViewById(
                    AppResources.ViewIds.column_1_multiple
            );
            columnView = rootView.findViewById(
                    AppResources.ViewIds.column_1
            );
        }

        if ((multipleColumnView != null) && (columnView != null)) {
            // More than one header shows the multi-value column at wrap-content width (-2) and
            // hides the single column; otherwise the reverse.
            if (getSelectedItem().getAccountSummary().size() > 1) {
                multipleColumnView.setVisibility(View.VISIBLE);
                // it's multiple row, so set required width
                multipleColumnView.getLayoutParams().width = -2;
                columnView.setVisibility(View.GONE);
            } else {
                multipleColumnView.setVisibility(View.GONE);
                columnView.setVisibility(View.VISIBLE);
            }
        }

        // Every call in this class passes -1, so the model's period sets the selection.
        if (selectedPosition >= 0) {
            valueListAdapter.setSelectedIndex(selectedPosition);
        } else {
            valueListAdapter.setSelectedIndex(getSelectedItem().getPeriod());
        }
        refreshRows();
    }

    public void releasePendingDisclaimer() {
        // Removes the disclaimer's account listeners; its views keep their current state.
        summaryController.onRefresh();
    }
}
