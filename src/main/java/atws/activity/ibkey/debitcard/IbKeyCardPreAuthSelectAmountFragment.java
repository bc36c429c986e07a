/*
 * Lets the user pick a merchant, an amount and a currency for a debit card pre-authorization, and
 * hands the choice to a SelectAmountListener. Merchants arrive later through setMerchants. Until
 * then the merchant switcher shows its first child and the action button is disabled; afterwards
 * refreshVisibility builds a MerchantAdapter and shows the description panel. The merchant list
 * and the selected position are saved to and restored from the instance state bundle. Amount
 * errors come in through setAmountStatus and are cleared as soon as the user edits the text.
 */
package atws.activity.ibkey.debitcard;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import app.LogUtils;

import atws.activity.ibkey.IbKeyBaseFragment;
import atws.app.R;
import atws.ibkey.IbKeyPinError;
import atws.ibkey.model.debitcard.Merchant;
import atws.shared.lang.ResourceLookup;
import atws.shared.ui.SimpleTextWatcher;
import atws.shared.util.ViewUtils;

import java.util.ArrayList;

/**
 * Debit card pre-authorization screen with SelectAmount UI.
 */
public class IbKeyCardPreAuthSelectAmountFragment extends IbKeyBaseFragment {

    /**
     * Array order sets the currency spinner rows, so USD, the first entry, is the initial
     * selection.
     */
    public static final String[] CURRENCY_CODES = {"USD", "EUR", "AUD", "CAD", "CHF", "CNH", "CZK", "DKK", "GBP", "ILS", "INR", "JPY", "HKD", "HUF", "MXN", "NOK", "NZD", "RUB", "SEK", "SGD"};

    private View descriptionPanel;
    private TextView descriptionText;
    private ViewSwitcher merchantSwitcher;
    private Spinner merchantSpinner;
    private TextInputLayout amountInput;
    private Spinner currencySpinner;
    private View actionButton;

    /**
     * Null until setMerchants or a state restore supplies it. Null drives the disabled loading
     * state in refreshVisibility.
     */
    private ArrayList<Merchant> merchants;
    /**
     * -1 on a fresh start. Otherwise it is the last position reported by the spinner, kept across
     * state saves.
     */
    private int selectedMerchantPosition;
    private SelectAmountListener listener;

    @Override
    protected int getTitleRes() {
        return R.string.IBKEY_DEBITCARD_PRE_AUTHORIZE;
    }

    @Override
    protected int getSoftInputMode() {
        return 4;
    }

    public void setListener(SelectAmountListener listener) {
        this.listener = listener;
    }

    /**
     * The title goes into the arguments so it survives fragment recreation; createView reads it
     * back under the same key.
     */
    public static IbKeyCardPreAuthSelectAmountFragment newInstance(String title) {
        IbKeyCardPreAuthSelectAmountFragment fragment = new IbKeyCardPreAuthSelectAmountFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void initFragment(Bundle savedInstanceState) {
        super.initFragment(savedInstanceState);
        if (savedInstanceState == null) {
            selectedMerchantPosition = -1;
        } else {
            // These keys must match the ones written in onSaveState.
            merchants = savedInstanceState.getParcelableArrayList("merchants");
            selectedMerchantPosition = savedInstanceState.getInt("merchantPositionSelected");
        }
    }

    @Override
    protected final View createView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.ibkey_card_preauth_selectamount_fragment, parent, false);
        TextView titleText = layout.findViewById(R.id.titleTextView);
        titleText.setText(getArguments().getString("title"));

        descriptionPanel = layout.findViewById(R.id.descriptionPanel);
        descriptionText = descriptionPanel.findViewById(R.id.descriptionTextView);

        merchantSwitcher = layout.findViewById(R.id.merchantPanel);
        merchantSpinner = merchantSwitcher.findViewById(R.id.merchantSpinner);

        amountInput = layout.findViewById(R.id.amountHolder);
        // Any edit resets the amount error by applying SUCCEED, so an error set through
        // setAmountStatus lasts only until the user types.
        amountInput.getEditText().addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                applyError(amountInput, IbKeyPinError.SUCCEED);
            }
        });

        currencySpinner = layout.findViewById(R.id.currencySpinner);
        ArrayAdapter<String> currencyAdapter = new ArrayAdapter<>(getContext(), R.layout.support_simple_spinner_dropdown_item, CURRENCY_CODES);
        currencySpinner.setAdapter(currencyAdapter);

        // Hides the soft keyboard when a spinner is pressed. It returns false so the spinner still
        // receives the touch and opens its list.
        View.OnTouchListener onTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ViewUtils.hideKeyboard(v);
                }
                return false;
            }
        };
        merchantSpinner.setOnTouchListener(onTouchListener);
        currencySpinner.setOnTouchListener(onTouchListener);

        actionButton = layout.findViewById(R.id.actionButton);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });

        // Runs here as well as in setMerchants, because after a restore the merchant list may
        // already be present when the views are created.
        refreshVisibility();
        return layout;
    }

    @Override
    protected void onSaveState(Bundle bundle) {
        bundle.putParcelableArrayList("merchants", merchants);
        bundle.putInt("merchantPositionSelected", selectedMerchantPosition);
        super.onSaveState(bundle);
    }

    private void setupMerchantSpinner() {
        // A new adapter is built on each call, so repeated setMerchants calls replace the previous
        // list entirely.
        MerchantAdapter merchantAdapter = new MerchantAdapter(getContext(), merchants);
        merchantSpinner.setAdapter(merchantAdapter);
        merchantSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Kept only so the position can be saved with the instance state.
                selectedMerchantPosition = position;
                Merchant item = (Merchant) parent.getSelectedItem();
                // Merchants for which hasDistinctName is true get the standard text with the
                // expiration only; the others get the text that names the merchant along with the
                // expiration.
                if (item.hasDistinctName()) {
                    descriptionText.setText(ResourceLookup.getFormattedString(R.string.IBKEY_DEBITCARD_SELECTAMOUNT_INFO_STANDARD, item.getExpiration()));
                } else {
                    descriptionText.setText(ResourceLookup.getFormattedString(R.string.IBKEY_DEBITCARD_SELECTAMOUNT_INFO_MERCHANT, item.getDisplayName(), item.getExpiration()));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    /**
     * Must run after createView, because it touches the views created there; the same holds for
     * setMerchants, which calls it.
     */
    private void refreshVisibility() {
        if (merchants == null) {
            descriptionPanel.setVisibility(View.GONE);
            merchantSwitcher.setDisplayedChild(0);
            actionButton.setEnabled(false);
        } else {
            descriptionPanel.setVisibility(View.VISIBLE);
            merchantSwitcher.setDisplayedChild(1);
            setupMerchantSpinner();
            actionButton.setEnabled(true);
        }
    }

    private void submit() {
        // Without a listener a press does nothing.
        if (listener != null) {
            Merchant merchant = (Merchant) merchantSpinner.getSelectedItem();
            String currency = currencySpinner.getSelectedItem().toString();
            String text = amountInput.getEditText().getText().toString();
            // Amount defaults to 0. "250" gives 250, while empty text, "12.5" or a value beyond
            // int range all leave 0, with non-numbers logged.
            int amount = 0;
            if (!text.isEmpty()) {
                try {
                    amount = Integer.parseInt(text);
                } catch (NumberFormatException e) {
                    LogUtils.logVerbose("Unexpected input text arrived for amount at IB Key/Debit Card/Pre-Auth/Select Amount screen. text=" + text);
                }
            }
            // The merchant and currency are the spinners' current selections; the amount is sent
            // as parsed, so range checks are left to the listener.
            listener.onAmountSelected(merchant, amount, currency);
        }
    }

    public void setMerchants(ArrayList<Merchant> merchants) {
        this.merchants = merchants;
        refreshVisibility();
    }

    /**
     * Shows the given status on the amount field; the text watcher set in createView resets it on
     * the next edit.
     */
    public void setAmountStatus(IbKeyPinError status) {
        applyError(amountInput, status);
    }

    public interface SelectAmountListener {
        void onAmountSelected(Merchant merchant, int amount, String currency);
    }

    private static class MerchantAdapter extends BaseAdapter {

        /**
         * Holds the list passed in by the fragment rather than a copy.
         */
        private final ArrayList<Merchant> merchantList;
        private final LayoutInflater inflater;
        /**
         * Index of the last merchant before the first switch in hasDistinctName. For example,
         * [distinct, distinct, plain] gives 1. It stays -1 when there are fewer than two merchants
         * or no switch occurs.
         */
        private int firstSeparatorPosition;

        public MerchantAdapter(Context context, ArrayList<Merchant> merchants) {
            inflater = LayoutInflater.from(context);
            merchantList = merchants;
            firstSeparatorPosition = -1;
            if (merchantList.size() >= 2) {
                for (int i = 1; i < merchantList.size(); i++) {
                    if (merchantList.get(i - 1).hasDistinctName() != merchantList.get(i).hasDistinctName()) {
                        firstSeparatorPosition = i - 1;
                        break;
                    }
                }
            }
        }

        @Override
        public int getCount() {
            return merchantList.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public Object getItem(int position) {
            return merchantList.get(position);
        }

        @Override
        public View getDropDownView(int position, View view, ViewGroup parent) {
            Merchant item = merchantList.get(position);
            DropDownViewHolder holder;
            if (view == null) {
                view = inflater.inflate(R.layout.merchant_spinner_dropdown_item, parent, false);
                holder = new DropDownViewHolder();
                holder.separator = view.findViewById(R.id.separator);
                holder.nameView = view.findViewById(R.id.nameTextView);
                holder.periodView = view.findViewById(R.id.periodTextView);
                view.setTag(holder);
            } else {
                holder = (DropDownViewHolder) view.getTag();
            }

            holder.separator.setVisibility(position == firstSeparatorPosition ? View.VISIBLE : View.GONE);
            holder.nameView.setText(item.getDisplayName());
            holder.periodView.setText(item.getExpiration());

            return view;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            Merchant item = merchantList.get(position);
            ItemViewHolder holder;
            if (view == null) {
                view = inflater.inflate(R.layout.simple_spinner_dropdown_item_unified, parent, false);
                holder = new ItemViewHolder();
                holder.nameView = view.findViewById(android.R.id.text1);
                view.setTag(holder);
            } else {
                holder = (ItemViewHolder) view.getTag();
            }

            holder.nameView.setText(item.getDisplayName());

            return view;
        }

        private static class ItemViewHolder {
            TextView nameView;
        }

        /**
         * Extends ItemViewHolder, so nameView is shared with the collapsed row holder.
         */
        private static class DropDownViewHolder extends ItemViewHolder {
            TextView periodView;
            View separator;
        }
    }
}
