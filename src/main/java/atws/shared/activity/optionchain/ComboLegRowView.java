/*
 * Binds one selected combo leg to a row with a normal layout and an edit layout, switched by
 * setEditMode. Edits made with the buy/sell toggle or the quantity spinner are written into the
 * leg, copied to the read-only texts and reported through onLegEdited to the option chain of the
 * session's combo presenter and to the change listener. The delete controls toggle the leg in the
 * option chain and refresh the page tracker. bind refreshes every text from the leg; detach clears
 * the leg, so later quantity events and edit notices are ignored.
 */
package atws.shared.activity.optionchain;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.TextView;

import app.LogUtils;

import atws.shared.AppResources;
import atws.shared.app2.ComponentLocator;
import atws.shared.ui.editor.QuantityAdapter;
import atws.shared.ui.editor.TwsSpinnerEditor;
import atws.shared.util.ViewUtils;

import optionchain.OptionChainLegData;
import optionchain.OptionChainSelectedLeg;

import pricing.OrderSide;

public class ComboLegRowView {
    private TextView strikeEditText;
    private OptionChainSelectedLeg leg;
    private final View rootView;
    private final CheckedTextView buySellEditor;
    private final LegChangeListener changeListener;
    private final View normalRow;
    private final View editRow;
    private final TwsSpinnerEditor<QuantityAdapter> quantityEditor;
    private final TextView quantityText;
    private final TextView expiryEditText;
    private final TextView putCallEditText;
    private final TextView buySellText;
    private final TextView expiryText;
    private final TextView strikeText;
    private final TextView putCallText;
    private final TextView bboText;
    private final ImageButton deleteButton;
    private final ImageButton deleteButtonEdit;
    private final int buyColor;
    private final int sellColor;

    /**
     * Ignored after detach; the spinner selection is an Integer quantity that goes to the leg and
     * to the plain-text copy before listeners are told.
     */
    private final TwsSpinnerEditor.OnSelectionChangedListener quantityListener = new TwsSpinnerEditor.OnSelectionChangedListener() {
        @Override
        public void onItemSelected(TwsSpinnerEditor view, int position) {
            if (leg == null) {
                return;
            }
            int value = (Integer) view.getSelection();
            leg.setQuantity(value);
            quantityText.setText(Integer.toString(value));
            onLegEdited();
        }
    };

    public ComboLegRowView(final View rowView, LegChangeListener changeListener, final OptionChainSelectedLeg leg) {
        this.leg = leg;

        rootView = rowView;
        this.changeListener = changeListener;

        normalRow = rowView.findViewById(AppResources.ViewIds.normal_row);
        editRow = rowView.findViewById(AppResources.ViewIds.edit_row);

        buySellEditor = (CheckedTextView) rowView.findViewById(AppResources.ViewIds.legs_buy_sell_editor);

        // The editor is measured with both side labels and fixed at the wider width, so toggling
        // does not resize it; measure(0, 0) means unspecified constraints.
        int width = 0;
        buySellEditor.setText(OrderSide.BUY.getLabel());
        buySellEditor.measure(0, 0);
        width = buySellEditor.getMeasuredWidth();
        buySellEditor.setText(OrderSide.SELL.getLabel());
        buySellEditor.measure(0, 0);
        width = buySellEditor.getMeasuredWidth() > width ? buySellEditor.getMeasuredWidth() : width;

        buySellEditor.setWidth(width);

        buySellEditor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The checked state stands for the side: checked is buy, unchecked is sell.
                buySellEditor.setChecked(!buySellEditor.isChecked());
                updateBuySell();
            }
        });

        quantityEditor = (TwsSpinnerEditor<QuantityAdapter>) this.rootView.findViewById(AppResources.ViewIds.legs_quantity_editor);
        quantityEditor.setAdapter(new QuantityAdapter(this.rootView.getContext(), true, 1));
        String selectedValue = Integer.toString(leg.getQuantity());
        // The spinner is selected by the quantity's string form, and the listener is attached only
        // afterwards, so this first selection does not reach it.
        quantityEditor.setSelection(selectedValue);
        quantityEditor.setOnItemSelectedListener(quantityListener);

        quantityText = (TextView) this.rootView.findViewById(AppResources.ViewIds.legs_qty_text);
        quantityText.setText(selectedValue);

        strikeEditText = (TextView) this.rootView.findViewById(AppResources.ViewIds.legs_strike_edit_text);
        expiryEditText = (TextView) this.rootView.findViewById(AppResources.ViewIds.legs_expiry_edit_text);
        putCallEditText = (TextView) this.rootView.findViewById(AppResources.ViewIds.legs_put_call_edit_text);
        buySellText = (TextView) this.rootView.findViewById(AppResources.ViewIds.legs_buy_sell_text);
        expiryText = (TextView) this.rootView.findViewById(AppResources.ViewIds.legs_expiry_text);
        strikeText = (TextView) this.rootView.findViewById(AppResources.ViewIds.legs_strike_text);
        putCallText = (TextView) this.rootView.findViewById(AppResources.ViewIds.legs_put_call_text);
        bboText = (TextView) this.rootView.findViewById(AppResources.ViewIds.legs_bbo_text);

        deleteButton = (ImageButton) this.rootView.findViewById(AppResources.ViewIds.delete_button);
        deleteButtonEdit = (ImageButton) this.rootView.findViewById(AppResources.ViewIds.delete_button_edit);
        // All three delete targets share one listener, tapping the bid/ask text included; only
        // deleteButton is checked, so a layout holding it must also hold bboText and
        // deleteButtonEdit.
        if (deleteButton != null) {
            final View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ComboPresenter presenter = getPresenter();
                    if (presenter != null) {
                        // The leg's data, right and expiry identify it to toggleLeg; the page
                        // tracker is refreshed afterwards.
                        presenter.getOptionChain().toggleLeg(ComboLegRowView.this.leg.getLegData(),
                                ComboLegRowView.this.leg.getRight(),
                                ComboLegRowView.this.leg.getExpiry(),
                                true,
                                false
                                );
                        presenter.getPageTracker().refresh();
                    }
                }
            };
            deleteButton.setOnClickListener(listener);
            bboText.setOnClickListener(listener);
            deleteButtonEdit.setOnClickListener(listener);
        }

        // Theme attributes are resolved once into colour values; buy texts use buyColor and sell
        // texts sellColor.
        TypedValue tv = new TypedValue();
        Context context = rowView.getContext();

        context.getTheme().resolveAttribute(AppResources.ColorIds.buy_blue_100, tv, true);
        buyColor = tv.data;

        context.getTheme().resolveAttribute(AppResources.ColorIds.negative_red_100, tv, true);
        sellColor = tv.data;
    }

    /**
     * Looked up from the session on every use, so it may be null and callers check.
     */
    private static ComboPresenter getPresenter() {
        return ComponentLocator.getSession().getComboPresenter();
    }

    protected View getView() {
        return rootView;
    }

    /**
     * Maps the checked state to 'B' or 'S' and relabels the editor; only when the leg's code
     * differs are the leg, the read-only label and its colour updated and listeners told, so a
     * call from bind on an unchanged leg sends no notice.
     */
    private void updateBuySell() {
        char newValue = buySellEditor.isChecked() ? 'B' : 'S';
        String label = OrderSide.fromCode(newValue).getLabel();
        buySellEditor.setText(label);
        if (leg.getRightCode() != newValue) {
            leg.setRight(newValue);
            buySellText.setText(label);
            buySellText.setTextColor(leg.getRightCode() == 'B' ? buyColor : sellColor);
            onLegEdited();
        }
    }

    /**
     * The chain is told through notifyLegAdded even for edits of an existing leg; the local
     * listener runs after it.
     */
    private void onLegEdited() {
        if (leg == null) {
            return;
        }

        ComboPresenter presenter = getPresenter();
        if (presenter != null) {
            presenter.getOptionChain().notifyLegAdded(leg);
        }
        changeListener.onChanged();
    }

    public void bind() {
        buySellEditor.setChecked(leg.getRightCode() == 'B');
        updateBuySell();
        buySellText.setText(OrderSide.fromCode(leg.getRightCode()).getLabel());
        buySellText.setTextColor(leg.getRightCode() == 'B' ? buyColor : sellColor);
        // A blank expiry or strike is shown as a single space.
        String expiry = !LogUtils.isBlank(leg.getExpiryText()) ? leg.getExpiryText() : " ";
        expiryText.setText(expiry);
        expiryEditText.setText(expiry);

        OptionChainLegData data = leg.getLegData();
        String strike = !LogUtils.isBlank(data.getStrike()) ? data.getStrike() : " ";
        strikeText.setText(strike);
        strikeEditText.setText(strike);

        putCallText.setText(leg.getStrikeLabel());
        putCallEditText.setText(leg.getStrikeLabel());

        String ask = data.getAsk();
        String bid = data.getBid();

        // Bid and ask show as bid x ask with '-' for a blank side, e.g. 1.20x1.25 or -x1.25; when
        // both are blank only '-' is shown.
        StringBuilder builder = new StringBuilder();
        if (LogUtils.isBlank(ask) && LogUtils.isBlank(bid)) {
            builder.append("-");
        } else {
            builder.append(LogUtils.isBlank(bid) ? "-" : bid).append("x");
            builder.append(LogUtils.isBlank(ask) ? "-" : ask);
        }

        bboText.setText(builder.toString());
    }

    /**
     * Updates edit mode on view.
     */
    public void setEditMode(boolean editMode) {
        ViewUtils.setVisible(normalRow, !editMode);
        ViewUtils.setVisible(editRow, editMode);
    }

    /**
     * Called when the row's view is removed from the legs panel; only the leg reference is
     * dropped.
     */
    protected void detach() {
        leg = null;
    }
}
