/*
 * Reads the instrument code from the launching intent, finds the matching group in ScannerSettings
 * and lists that group's basic items. Tapping an item starts the next activity with request code
 * 3. That activity receives the group id, the item id as "SCANNER_TYPE_CODE" and the "NEW_SCANNER"
 * flag. A header that cannot be selected shows the group label in the secondary text colour,
 * followed by the prompt in the accent colour. attach must run first, because the other methods
 * read the provider and root view it stores.
 */
package atws.shared.activity.scanner;

import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import app.store.ItemGroup;
import app.store.ListItem;
import app.store.ParamUtils;
import atws.shared.AppResources.ColorIds;
import atws.shared.AppResources.LayoutIds;
import atws.shared.AppResources.StringRes;
import atws.shared.AppResources.ViewIds;
import atws.shared.app2.ComponentLocator;
import atws.shared.lang.ResourceLookup;
import atws.shared.util.ViewUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ScannerTypePickerController {
    private IntentActivityProvider provider;
    private View rootView;
    private ItemGroup itemGroup;

    public void attach(IntentActivityProvider provider, View v) {
        this.provider = provider;
        this.rootView = v;
        String exId = getIntent().getStringExtra("INSTRUMENT_CODE");
        List<ItemGroup> list = ScannerSettings.getInstance().getGroups();
        // The code must name a stored group, since the found index is used directly.
        itemGroup = list.get(ParamUtils.indexOfName(list, exId));
        final ListView listView = (ListView) findViewById(ViewIds.scanners_list);
        listView.setAdapter(new ScannerTypePickerAdapter(itemGroup.getBasicItems(), this.provider.getActivity()));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ListItem item = (ListItem) listView.getAdapter().getItem(position);
                Intent intent = createIntent();
                // The group's own id is forwarded, not the raw extra that was read.
                intent.putExtra("INSTRUMENT_CODE", itemGroup.getId());
                intent.putExtra("SCANNER_TYPE_CODE", item.getId());
                intent.putExtra("NEW_SCANNER", true);
                startForResult(intent);
            }
        });

        final View footer = this.provider.getActivity().getLayoutInflater().inflate(LayoutIds.scanner_list_header, null);
        TextView text = (TextView) footer.findViewById(ViewIds.above_table_text);
        // The header is added only when the layout has the text view, so without it no prompt
        // appears.
        if (text != null) {
            listView.addHeaderView(footer, null, false);
            // The text is built from two spans: append keeps the first span's colour and adds the
            // prompt in its own colour. For example, a group labelled Stocks shows "Stocks / " in
            // the secondary colour, then the prompt in the accent colour.
            Spannable name = new SpannableString(itemGroup.getLabel() + " / ");
            name.setSpan(new ForegroundColorSpan(ViewUtils.getThemeColor(text.getContext(), ColorIds.secondary_text)), 0, name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            text.setText(name);
            Spannable type = new SpannableString(ResourceLookup.getString(StringRes.SELECT_SCANNER_TYPE));
            type.setSpan(new ForegroundColorSpan(ViewUtils.getThemeColor(text.getContext(), ColorIds.colorAccent)), 0, type.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            text.append(type);
        }
    }

    protected Intent createIntent() {
        return new Intent(provider.getActivity(), ComponentLocator.getActivityClasses().getScannerTypePickerActivity());
    }

    protected void startForResult(Intent intent) {
        // The chosen type returns to the hosting activity under request code 3.
        provider.getActivity().startActivityForResult(intent, 3);
    }

    private Intent getIntent() {
        return provider.getIntent();
    }

    protected View findViewById(int id) {
        return rootView.findViewById(id);
    }

    private static class ScannerTypePickerAdapter extends ListAdapterBase<List<ListItem>> {
        ScannerTypePickerAdapter(List<ListItem> items, Context context) {
            // A null item list becomes an empty list, so the picker shows no rows.
            super(items == null ? new CopyOnWriteArrayList<ListItem>() : items, context);
        }

        @Override
        protected String formatRow(List<ListItem> ref, int position) {
            return ref.get(position).getLabel();
        }
    }
}
