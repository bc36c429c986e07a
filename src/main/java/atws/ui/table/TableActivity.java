/*
 * Base activity that finds its table widget by the id a subclass supplies, keeps it as either a
 * ListView or a RecyclerView, and hooks the subclass's TableView processor to it. The lookup runs
 * lazily, on resume or on the first getter call. getActiveActivity sets the processor as the
 * widget's adapter, while bindDefaultAdapter only runs the processor's setup.
 */
package atws.ui.table;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import atws.activity.base.TradeLaunchpadBaseActivity;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.ui.table.BaseTableAdapter;
import atws.shared.ui.table.TableModel;
import atws.shared.ui.table.TableView;

public abstract class TableActivity<T extends BaseSubscription<?>> extends TradeLaunchpadBaseActivity<T> {

    private ListView listView = null;
    private RecyclerView recyclerView = null;

    @Override
    protected void resumeDelegate() {
        super.resumeDelegate();
        // Only one of the two fields ever gets set. If the id resolves to neither widget type,
        // both stay null and the lookup repeats on the next resume or getter call.
        if (listView == null && recyclerView == null) {
            findTableView();
        }
    }

    private void findTableView() {
        View view = findViewById(getTableViewId());
        if (view instanceof ListView) {
            listView = (ListView) view;
        } else if (view instanceof RecyclerView) {
            recyclerView = (RecyclerView) view;
        }
    }

    protected ListView getListView2() {
        if (listView == null && recyclerView == null) {
            findTableView();
        }
        return listView;
    }

    protected RecyclerView getRecyclerView() {
        if (listView == null && recyclerView == null) {
            findTableView();
        }
        return recyclerView;
    }

    protected abstract int getTableViewId();

    public void getActiveActivity() {
        if (listView != null) {
            // getProcessor is called on each attach. If no table widget was found, nothing is
            // attached.
            setListViewAdapter(listView, getProcessor());
        } else if (recyclerView != null) {
            setRecyclerViewAdapter(recyclerView, getProcessor());
        }
    }

    public void setListViewAdapter(ListView listView, TableView tableView) {
        // The processor must also be a BaseTableAdapter, or the cast throws ClassCastException.
        // onAttached runs only after the adapter is in place.
        listView.setAdapter((BaseTableAdapter) tableView);
        tableView.onAttached();
    }

    public void setRecyclerViewAdapter(RecyclerView recyclerView, TableView recyclerViewAdapter) {
        // Same order as the ListView path, but here the processor must be a TableModel.
        recyclerView.setAdapter((TableModel) recyclerViewAdapter);
        recyclerViewAdapter.onAttached();
    }

    protected abstract TableView getProcessor();

    public void bindDefaultAdapter() {
        TableView tableView = getProcessor();
        prepareAdapter(tableView);
    }

    public void prepareAdapter(TableView processor) {
        processor.setup();
    }
}
