/*
 * Order entry form that reads from and writes to a BookTraderOrderEntryState. bind runs the base
 * binding, then adds the Simple and Complex tabs and updates the watermark. onDataChanged finds
 * the quantity, offset and stop type editors, fills them from the state's settings, and wires
 * listeners that mark the host busy. Row visibility follows complexMode and the sell selection.
 * refreshPrices copies the editor selections back into the settings, and the selected book price
 * into the state.
 */
package atws.activity.booktrader;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import atws.app.R;
import atws.shared.activity.booktrader.BookTraderOrderEntryState;
import atws.shared.activity.booktrader.BookTraderHost;
import atws.shared.activity.booktrader.BookTraderPanel;
import atws.shared.activity.booktrader.BookTraderSettings;
import atws.shared.activity.booktrader.PriceItem;
import atws.shared.ui.editor.PriceAdapter;
import atws.shared.ui.editor.QuantityAdapter;
import atws.shared.ui.editor.TwsSpinnerEditor;

import pricing.Price;
import pricing.PriceRule;

/**
 * Order entry form. complexMode means the complex tab is selected, which shows the extra offset
 * and stop rows.
 */
public class BookTraderOrderEntryEditor extends BookTraderPanel {

    private TabLayout orderTypeTabs;
    private TwsSpinnerEditor<QuantityAdapter> quantitySpinner;
    private TwsSpinnerEditor<PriceAdapter> targetOffsetSpinner;
    private TwsSpinnerEditor<PriceAdapter> stopOffsetSpinner;
    private Spinner stopTypeSpinner;
    private TwsSpinnerEditor<PriceAdapter> stopLimitOffsetSpinner;
    private View targetOffsetRow;
    private View stopOffsetRow;
    private View stopLimitOffsetRow;
    private View stopTypeRow;

    public BookTraderOrderEntryEditor(BookTraderHost activity, Intent intent) {
        super(activity, intent);
    }

    @Override
    protected int getSpinnerLayout() {
        return R.layout.support_simple_spinner_dropdown_item;
    }

    private void syncAccountChooser() {
        // Exactly one tab starts selected: simple when complexMode is false, complex when true.
        orderTypeTabs.addTab(orderTypeTabs.newTab().setText(R.string.SIMPLE), !complexMode);
        orderTypeTabs.addTab(orderTypeTabs.newTab().setText(R.string.COMPLEX), complexMode);
        // The listener is attached after both tabs are added, so the initial selection does not
        // flip complexMode. With two tabs, each new selection is a switch, so it toggles.
        orderTypeTabs.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // do nothing
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                toggleSimpleComplex();
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // do nothing
            }
        });
    }

    private void bindOrderButtons() {
        // The stop limit row shows only in complex mode with sell selected; a complex buy hides
        // it.
        int visibility = complexMode && isSellSelected() ? View.VISIBLE : View.INVISIBLE;
        stopLimitOffsetRow.setVisibility(visibility);
    }


    private TwsSpinnerEditor<PriceAdapter> createPriceSpinner(int resId, PriceRule priceFormatter, double defaultValue) {
        // The default is first snapped by the contract's rules and then turned into a Price by the
        // shared formatter, and the adapter is centred on that value.
        Price nearestPrice = priceFormatter.nearestPrice(state.getFormatter().nearestValue(defaultValue));
        PriceAdapter targetOffsetAdapter = new PriceAdapter(activity.getActivity(), priceFormatter, nearestPrice.getValue());

        TwsSpinnerEditor<PriceAdapter> targetOffsetSpinner = (TwsSpinnerEditor<PriceAdapter>) findViewById(resId);
        targetOffsetSpinner.setAdapter(targetOffsetAdapter);
        // The spinner is selected by the price's text form, so it has to match the adapter's item
        // text.
        targetOffsetSpinner.setSelection(nearestPrice.toString());

        return targetOffsetSpinner;
    }

    private void toggleSimpleComplex() {
        // complexMode is flipped before the visibility update, which reads the new value.
        complexMode = !complexMode;
        onTypeChanged();
        updateButtonVisibility();

        // A switch between simple and complex counts as a user change.
        activity.setBusy(true);
    }

    @Override
    protected void onDataChanged() {
        TwsSpinnerEditor.OnSelectionChangedListener listener = new TwsSpinnerEditor.OnSelectionChangedListener() {
            @Override
            public void onItemSelected(TwsSpinnerEditor spinner, int selection) {
                activity.setBusy(true);
            }
        };

        Integer quantity = state.getFormatter().getQuantity();
        QuantityAdapter quantityAdapter = new QuantityAdapter(activity.getActivity(), true, quantity);

        quantitySpinner = (TwsSpinnerEditor<QuantityAdapter>) findViewById(R.id.quantityEditor);
        quantitySpinner.setAdapter(quantityAdapter);
        // The selection is set from the text of a double, so an order size of 100 is looked up as
        // "100.0".
        quantitySpinner.setSelection(Double.toString(state.getListener().getPrice()));
        quantitySpinner.setOnItemSelectedListener(listener);

        // One formatter serves all three offset spinners.
        PriceRule priceFormatter = createPriceFormatter();

        // The target offset starts from the settings' multiplier, the stop offset from the factor,
        // and the stop limit offset from the offset.
        targetOffsetSpinner = createPriceSpinner(R.id.targetOffsetEditor, priceFormatter, state.getListener().getMultiplier());
        targetOffsetSpinner.setOnItemSelectedListener(listener);
        targetOffsetRow = findViewById(R.id.booktrader_target_offset_row);

        stopOffsetSpinner = createPriceSpinner(R.id.stopOffsetEditor, priceFormatter, state.getListener().getFactor());
        stopOffsetSpinner.setOnItemSelectedListener(listener);
        stopOffsetRow = findViewById(R.id.booktrader_stop_off_row_RENAME);

        stopLimitOffsetSpinner = createPriceSpinner(R.id.stopLimitOffsetEditor, priceFormatter, state.getListener().getOffset());
        stopLimitOffsetSpinner.setOnItemSelectedListener(listener);
        stopLimitOffsetRow = findViewById(R.id.booktrader_stop_limit_offset_row);

        stopTypeSpinner = (Spinner) findViewById(R.id.stopTypeSpinner);
        setupSpinner(stopTypeSpinner);
        stopTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Changing the stop type can show or hide the stop limit row, so its visibility is
                // checked again.
                bindOrderButtons();

                activity.setBusy(true);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // do nothing
            }
        });

        // Sets the first visibility of the stop limit row, before any stop type event.
        bindOrderButtons();

        // onTypeChanged uses this row, so it can run only after this method has set it.
        stopTypeRow = findViewById(R.id.booktrader_stop_type_row);
    }

    @Override
    protected void onTypeChanged() {
        int visibility = complexMode ? View.VISIBLE : View.INVISIBLE;
        targetOffsetRow.setVisibility(visibility);
        stopOffsetRow.setVisibility(visibility);
        stopTypeRow.setVisibility(visibility);
        // With sell selected the stop limit row follows the complex rows; otherwise it stays
        // hidden, for example a complex buy shows three rows and hides this one.
        stopLimitOffsetRow.setVisibility(!isSellSelected() ? View.INVISIBLE : visibility);
    }

    @Override
    public void bind(BookTraderOrderEntryState state) {
        super.bind(state);

        // The tabs belong to the activity layout, not to the form's own views.
        orderTypeTabs = (TabLayout) activity.findViewById(R.id.tabs);
        syncAccountChooser();
        updateWatermark();
    }

    @Override
    public PriceItem getOrderType() {
        // The stop type spinner has to hold PriceItem entries for this cast to hold.
        return (PriceItem) stopTypeSpinner.getSelectedItem();
    }

    @Override
    public void refreshPrices() {
        BookTraderSettings settings = state.getListener();
        // The settings keep the order size in their price field and the stop order type in
        // their exchange field.
        settings.setPrice(((Integer) quantitySpinner.getSelection()).intValue());

        // Each offset spinner has to give a Double selection, otherwise the cast fails.
        settings.setMultiplier(((Double) targetOffsetSpinner.getSelection()).doubleValue());
        settings.setFactor(((Double) stopOffsetSpinner.getSelection()).doubleValue());
        settings.setExchange(getOrderType().getItem().getName());
        settings.setOffset(((Double) stopLimitOffsetSpinner.getSelection()).doubleValue());
        // Enabled carries complexMode and active carries the Confirm flag.
        settings.setEnabled(complexMode);
        settings.setActive(isFlipped());

        // The limit price comes from the book adapter's selected price, not from the spinners.
        state.setPrice(bookAdapter.getSelectedPrice());
    }
}
