/*
 * Lists the instrument groups held by ScannerSettings and, when a row is tapped, starts the
 * activity class supplied by ComponentLocator with that group's id under "INSTRUMENT_CODE", asking
 * for a result. attach must run before the other methods, because it stores the provider and root
 * view that createIntent, startForResult and findViewById read. A prompt sits above the rows as a
 * header that cannot be selected.
 */
package atws.shared.activity.scanner;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import app.store.ItemGroup;
import atws.shared.AppResources.LayoutIds;
import atws.shared.AppResources.StringRes;
import atws.shared.AppResources.ViewIds;
import atws.shared.app2.ComponentLocator;
import atws.shared.lang.ResourceLookup;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class InstrumentPickerController {
    private ActivityProvider provider;
    private View rootView;

    public void attach(ActivityProvider provider, View v) {
        this.provider = provider;
        rootView = v;
        final ListView listView = (ListView) findViewById(ViewIds.scanners_list);
        // Each call builds a new adapter over the store's current groups, so groups loaded later
        // appear only after attach runs again.
        listView.setAdapter(new InstrumentPickerAdapter(ScannerSettings.getInstance().getGroups(), this.provider.getActivity()));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reads the row through the list's own adapter, not the local one, because once a
                // header is added the list's adapter is a wrapper whose positions count the
                // header.
                ItemGroup row = (ItemGroup) listView.getAdapter().getItem(position);
                Intent intent = createIntent();
                intent.putExtra("INSTRUMENT_CODE", row.getId());
                startForResult(intent);
            }
        });
        final View footer = this.provider.getActivity().getLayoutInflater().inflate(LayoutIds.scanner_list_header, null);
        TextView text = (TextView) footer.findViewById(ViewIds.above_table_text);
        // The header is added only when the inflated layout has the text view, so a layout without
        // it leaves the list with no prompt.
        if (text != null) {
            text.setText(ResourceLookup.getString(StringRes.SELECT_INSTRUMENT));
            listView.addHeaderView(footer, null, false);
        }
    }

    protected Intent createIntent() {
        return new Intent(provider.getActivity(), ComponentLocator.getActivityClasses().getInstrumentPickerActivity());
    }

    protected void startForResult(Intent intent) {
        // The picked group comes back to the hosting activity under request code 2.
        provider.getActivity().startActivityForResult(intent, 2);
    }

    protected View findViewById(int id) {
        return rootView.findViewById(id);
    }

    private static class InstrumentPickerAdapter extends ListAdapterBase<List<ItemGroup>> {
        InstrumentPickerAdapter(List<ItemGroup> groups, Context context) {
            // A null group list becomes an empty list, so the picker shows no rows instead of
            // failing.
            super(groups == null ? new CopyOnWriteArrayList<ItemGroup>() : groups, context);
        }

        @Override
        protected String formatRow(List<ItemGroup> ref, int position) {
            return ref.get(position).getLabel();
        }
    }
}
