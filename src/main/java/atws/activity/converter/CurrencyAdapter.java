/*
 * Feeds a currency spinner. Position 0 is a disabled header row, and each currency sits one
 * position after its list index. Drop-down rows show the code and a positive balance. The closed
 * spinner reuses the drop-down row but hides its balance. getPosition turns a Currency back into a
 * spinner position for restoring a selection.
 */
package atws.activity.converter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import atws.app.R;

import java.util.ArrayList;

public class CurrencyAdapter extends BaseAdapter {
    /**
     * Replaced as a whole by setCurrencies; an adapter that was never given a list starts empty
     * and shows only the header.
     */
    ArrayList<Currency> currencies;

    public void setCurrencies(ArrayList<Currency> currencies) {
        this.currencies = currencies;
    }

    private final LayoutInflater inflater;

    CurrencyAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        currencies = new ArrayList<>();
    }

    @Override
    public int getCount() {
        // One more than the list size, counting the header row; an empty list still gives a count
        // of 1.
        return currencies.size() + 1;
    }

    // position 0 is the header row, currencies start at position 1
    @Override
    public Object getItem(int position) {
        return position > 0 ? currencies.get(position - 1) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = getDropDownView(position, convertView, parent);
        view.findViewById(R.id.balance).setVisibility(View.GONE);

        TextView tv = view.findViewById(R.id.title);
        if (tv != null) {
            // INVISIBLE keeps the title's layout space while hiding its text.
            tv.setText("A");
            tv.setVisibility(View.INVISIBLE);
        }

        return view;
    }

    @Override
    public boolean isEnabled(int position) {
        // The header cannot be picked from the drop-down.
        return position != 0;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if (position == 0) {
            convertView = inflater.inflate(R.layout.currency_adapter_dropdown_header_item, parent, false);
        } else {
            ViewHolder viewHolder;
            // Header rows are inflated without a tag, so a recycled header view fails this check
            // and is not reused as a currency row.
            if (convertView == null || convertView.getTag() == null) {
                convertView = inflater.inflate(R.layout.currency_adapter_dropdown_item, parent, false);
                viewHolder = new ViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            viewHolder.bind(currencies.get(position - 1));
        }
        return convertView;
    }

    public int getPosition(Currency currency) {
        // indexOf uses Currency.equals, so matching is by code. A currency not in the list gives
        // -1 + 1 = 0, the header position.
        return currencies.indexOf(currency) + 1;
    }

    private class ViewHolder {
        private ImageView flagView;
        private TextView nameView;
        private TextView balanceView;

        ViewHolder(View v) {
            flagView = (ImageView) v.findViewById(R.id.flag);
            nameView = (TextView) v.findViewById(R.id.currency_name);
            balanceView = (TextView) v.findViewById(R.id.balance);
        }

        void bind(Currency currency) {
            nameView.setText(currency.getCode());
            // A zero or missing balance leaves the balance text empty rather than showing 0.0.
            balanceView.setText(currency.hasBalance() ? Double.toString(currency.getBalance()) : "");
        }
    }
}
