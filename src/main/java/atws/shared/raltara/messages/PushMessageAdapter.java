/*
 * Adapts the push message table model to a list with one column of PushItemViewFactory cells, and
 * expands a row when its details view is tapped. Expansion runs through the base adapter's expand
 * logic, which here is given a subscription host that does nothing, so expanding only changes row
 * state. Row changes are passed on through the base class's paced notification.
 */
package atws.shared.raltara.messages;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import app.rows.Row;

import atws.shared.AppResources.Layouts;
import atws.shared.AppResources.ViewIds;
import atws.shared.activity.base.ExpandableSubscriptionHost;
import atws.shared.ui.table.BoundTableAdapter;
import atws.shared.ui.table.CellHolder;
import atws.shared.ui.table.ProxyTableModel;
import atws.shared.ui.table.TableAdapterBase;
import atws.shared.ui.table.TableColumn;

import java.util.List;

public class PushMessageAdapter extends BoundTableAdapter<PushMessageItem> {
    public PushMessageAdapter(Activity activity, ProxyTableModel model) {
        super(activity, model, Layouts.tws_push_list_item, new TableColumn[] {new PushItemViewFactory()});
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        final View rc = super.getView(position, convertView, parent);

        // The listener is set on every getView because list views recycle cells; setting it again
        // binds a reused view to the position it now shows, not the one it was first made for.
        final View button = rc.findViewById(ViewIds.tws_push_expand_details);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                expandRowAt(position);
            }
        });

        return rc;
    }

    /**
     * Keys and params go unused: lookups return null and the update and subscribe calls do
     * nothing, so no request is made when a row expands.
     */
    private static class NullPushStore implements ExpandableSubscriptionHost<String, String> {
        public String getKey() {
            return "Push Subscription Key";
        }

        public void forceUpdate(String param) {
        }

        public String keyFromString(String s) {
            return null;
        }

        public String extractParam(Row<?, String> row) {
            return null;
        }

        public void updateAndSubscribe(String path, String params) {
        }

        public void unsubscribe(String s, boolean b) {
        }
    }

    @Override
    protected TableAdapterBase<PushMessageItem, ?, ?> createExpandLogic() {
        return new PushListHelper();
    }

    // Expand logic with no subscription behind it
    private class PushListHelper extends TableAdapterBase<PushMessageItem, String, String> {
        @Override
        protected CellHolder createRowCell(View root, PushMessageItem row) {
            return new PushItemViewFactory.PushItemViewHolder(root);

        }

        @Override
        protected CellHolder createCell(View root, int i) {
            return new PushItemViewFactory.PushItemViewHolder(root);
        }

        @Override
        protected ExpandableSubscriptionHost<String, String> createSubscription() {
            return new NullPushStore();
        }

        @Override
        public void onRowsChanged() {
            // Row changes go through the base class's paced notify rather than a refresh per
            // change.
            notifyPaced();
        }
    }
}
