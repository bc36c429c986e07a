/*
 * Lists the primary security types under a header row, each with its icon, display name and a
 * switch. Flipping a switch stores that type's enabled flag in UserPersistentStorage, and binding
 * a row reads the same flag back to set the switch. Row views are recycled: each keeps a
 * FilterRowHolder in its tag, and the holder tracks which type it currently shows so the switch
 * always writes to that type.
 */
package atws.activity.selectcontract;

import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import atws.activity.base.BaseRootFragment;
import atws.app.R;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.util.ViewUtils;

import contract.SecType;

import java.util.List;

public class FilterResultFragment extends BaseRootFragment {
    private FilterAdapter adapter;
    /**
     * Kept from createView so the adapter can inflate rows later; createView must run before
     * getView.
     */
    private LayoutInflater inflater;
    private ListView listView;

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;

        final View result = inflater.inflate(R.layout.filter_result, container, false);
        listView = (ListView) result.findViewById(R.id.list);
        // The type list is fixed when the adapter is built and never refreshed.
        adapter = new FilterAdapter(SecType.getPrimaryTypes());

        // The header is added before setAdapter, which older Android ListView versions require;
        // ListView offsets positions for it, so adapter positions still start at the first type.
        listView.addHeaderView(inflater.inflate(R.layout.filter_header, null));
        listView.setAdapter(adapter);

        return result;
    }


    private class FilterAdapter extends BaseAdapter {
        private final List<SecType> items;

        FilterAdapter(List<SecType> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the row id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            FilterRowHolder holder;
            // A new view gets its holder stored in the tag; a recycled view reuses the holder from
            // its tag.
            if (convertView == null) {
                view = inflater.inflate(R.layout.filter_row, null);
                holder = new FilterRowHolder(view);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (FilterRowHolder) view.getTag();
            }

            holder.bind(items.get(position));

            return view;
        }

        private  class FilterRowHolder {
            private final ImageView logoView;
            private final TextView titleView;
            private final SwitchCompat toggleView;
            /**
             * Changes on every bind, so the switch listener always writes to the type the row
             * currently shows.
             */
            private SecType item;

            FilterRowHolder(View view) {
                logoView = (ImageView) view.findViewById(R.id.logo);
                titleView = (TextView) view.findViewById(R.id.title);
                toggleView = (SwitchCompat) view.findViewById(R.id.toggle);

                // Set once per holder; it reads item when fired rather than capturing a type.
                toggleView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        UserPersistentStorage.instance().setSecTypeEnabled(item, isChecked);
                    }
                });
            }

            void bind(final SecType item) {
                // Set before setChecked, because setChecked fires the listener when the state
                // changes, and that write must go to the new type, which just stores its own value
                // again.
                this.item = item;

                logoView.setImageResource(ViewUtils.getIcon(item, null));
                titleView.setText(item.getDisplayName());
                toggleView.setChecked(UserPersistentStorage.instance().isSecTypeEnabled(item));
            }
        }
    }
}
