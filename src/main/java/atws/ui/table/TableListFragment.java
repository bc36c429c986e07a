/*
 * Base fragment that finds its ListView lazily by a subclass-supplied id and uses the subclass's
 * table model as that view's adapter. refreshTable attaches the model and calls onAttached.
 * resetTable clears the cached view and calls onDetached, so the next getListView looks the view
 * up again.
 */
package atws.ui.table;

import android.widget.ListView;

import atws.activity.base.BaseWithTradeLaunchpadFragment;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.ui.table.BaseTableAdapter;
import atws.shared.ui.table.TableView;

public abstract class TableListFragment<T extends BaseSubscription<?>> extends BaseWithTradeLaunchpadFragment<T> {

    private ListView listView = null;

    private void initListView() {
        listView = (ListView) findView( getListViewId() );
    }

    public ListView getListView() {
        // If findView returns null, the field stays null and the lookup runs again on each call.
        if( listView == null ) {
            initListView();
        }
        return listView;
    }

    public void refreshTable() {
        ListView lst = getListView();
        if( lst != null ) {
            attachTable( lst, getTableModel() );
        }
    }

    public void attachTable( ListView lst, TableView t ) {
        // The cast requires each TableView from getTableModel to also be a BaseTableAdapter;
        // otherwise a ClassCastException is thrown before onAttached runs.
        lst.setAdapter( (BaseTableAdapter) t );
        t.onAttached();
    }

    public void resetTable() {
        listView = null;
        prepareTable( getTableModel() );
    }

    public void prepareTable( TableView t ) {
        t.onDetached();
    }

    protected abstract int getListViewId();

    protected abstract TableView getTableModel();

}
