/*
 * Lists the user's phone numbers, lets one be selected, and sends the selection to a PhoneListener
 * to request an SMS; it can also ask the listener to add a phone. The numbers may arrive through
 * setNumbers before or after the view exists, so setNumbers and createView each attach the adapter
 * when the other side is ready. selectedIndex is shared by the click handler, the adapter's
 * highlight and the saved state, and createView restores it before attaching the adapter.
 */
package atws.activity.ibkey.enableuser;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import atws.activity.ibkey.IbKeyBaseFragment;
import atws.app.R;
import atws.ibkey.model.auth.PhoneNumber;
import atws.shared.util.ViewUtils;

import java.util.List;
import java.util.Locale;

public class IbKeyEnableUserPhoneFragment extends IbKeyBaseFragment {

    private Button sendSmsButton;
    private Button addPhoneButton;
    private ListView numberList;
    private NumberAdapter adapter;

    private PhoneListener listener;
    /**
     * Position of the chosen number. It starts at 0, so the first entry is preselected, and it is
     * saved under selected_item.
     */
    private int selectedIndex = 0;

    private View rootView;

    public void setListener(PhoneListener listener) {
        this.listener = listener;
    }

    @Override
    protected void initFragment(Bundle savedInstanceState) { }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.ibkey_enable_user_phone_fragment, container, false);
        numberList = (ListView) rootView.findViewById(R.id.number_selector_list);
        View emptyView = rootView.findViewById(R.id.emptyListView);
        numberList.setEmptyView(emptyView);

        sendSmsButton = rootView.findViewById(R.id.sms_btn);
        addPhoneButton = rootView.findViewById(R.id.add_phone_btn);
        sendSmsButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Guards against having no numbers yet and against a restored index past the end
                // of the current list; for example, index 2 with two numbers sends nothing. The
                // listener must be set before the button is tapped.
                if (adapter != null && selectedIndex < adapter.getCount()) {
                    listener.onPhoneSubmitted((PhoneNumber) adapter.getItem(selectedIndex));
                }
            }
        });
        addPhoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onAddPhone();
            }
        });
        numberList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Updates both the fragment's index and the adapter's highlight, then redraws so
                // the tick and the background move to the tapped row.
                NumberAdapter adapter = (NumberAdapter) parent.getAdapter();
                selectedIndex = position;
                adapter.setSelectedPosition(position);
                adapter.notifyDataSetChanged();
            }
        });
        // Restores the index before the adapter is attached below, so the highlight matches the
        // saved choice.
        if (savedInstanceState != null) {
            selectedIndex = savedInstanceState.getInt("selected_item");
        }
        // If setNumbers ran before the view was created, the adapter is attached now. The SMS
        // button is enabled only when there is at least one number.
        if (adapter != null) {
            adapter.setSelectedPosition(selectedIndex);
            numberList.setAdapter(adapter);
            sendSmsButton.setEnabled(!adapter.isEmpty());
        }
        return rootView;
    }

    /**
     * Builds a fresh adapter on each call. If the view does not exist yet, numberList is null and
     * createView attaches the adapter later.
     */
    public void setNumbers(List<PhoneNumber> details) {
        adapter = new NumberAdapter();
        adapter.setNumbers(details);
        if (numberList != null) {
            adapter.setSelectedPosition(selectedIndex);
            numberList.setAdapter(adapter);
            sendSmsButton.setEnabled(!adapter.isEmpty());
        }
    }

    @Override
    protected void onSaveState(Bundle state) {
        super.onSaveState(state);
        state.putInt("selected_item", selectedIndex);
    }

    /**
     * Caches the row's child views in the row's tag, so recycled rows skip the lookups.
     */
    private class NumberViewHolder {

        private final View rootView;
        private final ImageView tickIcon;
        private final TextView numberText;
        private final TextView addInfoText;

        public NumberViewHolder(View rootView) {
            this.rootView = rootView;
            numberText = (TextView) rootView.findViewById(R.id.number);
            addInfoText = (TextView) rootView.findViewById(R.id.add_info);
            tickIcon = (ImageView) rootView.findViewById(R.id.tick);
        }

        public void bind(PhoneNumber num, boolean isSelected) {
            numberText.setText(num.getNumber());
            // The phone's locale is used as a region code. For example, "US" in an English UI
            // gives "United States - " followed by the phone type.
            Locale l = new Locale("", num.getLocale());
            String additionalInfo = l.getDisplayCountry() + " - " + num.getPhoneType();
            addInfoText.setText(additionalInfo);
            ViewUtils.setShown(tickIcon, isSelected);
            // Selected rows get the theme's ibkey_item_selected_color and a visible tick; all
            // other rows are set transparent, so a recycled row does not keep its old highlight.
            int backgroundColor = isSelected ? ViewUtils.resolveColor(rootView, R.attr.ibkey_item_selected_color) : Color.TRANSPARENT;
            rootView.setBackgroundColor(backgroundColor);
        }
    }

    private class NumberAdapter extends BaseAdapter {

        private List<PhoneNumber> numbers;
        private int selectedPosition;

        public void setSelectedPosition(int selectedPosition) {
            this.selectedPosition = selectedPosition;
        }

        public void setNumbers(List<PhoneNumber> numbers) {
            this.numbers = numbers;
        }

        @Override
        public int getCount() {
            return numbers.size();
        }

        @Override
        public Object getItem(int position) {
            return numbers.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; selection works by position only.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            NumberViewHolder holder;

            if (convertView == null) {
                convertView = getLayoutInflater(null).inflate(R.layout.ibkey_phone_number_element, null);
                holder = new NumberViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (NumberViewHolder) convertView.getTag();
            }
            // Compares against the adapter's own selectedPosition, so the fragment must keep it in
            // step with selectedIndex.
            holder.bind(numbers.get(position), selectedPosition == position);
            return convertView;
        }
    }

    /**
     * onPhoneSubmitted receives the selected number from the SMS button, and onAddPhone is called
     * from the add-phone button.
     */
    public interface PhoneListener {
        void onPhoneSubmitted(PhoneNumber phoneNumber);
        void onAddPhone();
    }
}
