/*
 * Price cap row: a limit-price field that may also hold "none", kept as PriceRule.NONE_VALUE in
 * memory and shown as SENTINEL_TEXT or as an empty field. Parsing, formatting, stepping, cancel
 * and reading are overridden so the none state survives each round trip: sentinel text parses to
 * NONE_VALUE, NONE_VALUE formats as the sentinel, and an empty editor is shown for it because
 * empty values are allowed. The row is visible only when the owner reports a price cap.
 */
package atws.shared.activity.orderentry;

import android.widget.EditText;

import atws.shared.lang.ResourceLookup;
import atws.shared.AppResources.StringRes;
import atws.shared.AppResources.ViewIds;
import com.connection.util.BaseUtils;
import app.order.FieldTag;
import app.order.OrderDisplay;
import pricing.PriceRule;
import app.LogUtils;

public class PriceCapEditor extends LimitPriceParamItem {

    public PriceCapEditor(DialogActivityContract parent, Listener listener, OrderPage holder) {
        super(
                holder,
                parent,
                null,
                parent.findViewById(ViewIds.LinearLayoutPriceCap),
                ViewIds.EditPriceCap,
                ViewIds.TextViewPriceCapValue,
                listener,
                ViewIds.PriceCapDropDown,
                ViewIds.PriceCapEditor,
                ViewIds.PriceCapMinus,
                ViewIds.PriceCapPlus);
    }

    @Override
    public FieldTag getEmptyValue() {
        return OrderPage.priceCapParam;
    }

    @Override
    protected int getRowIdRes() {
        return ViewIds.hidden_focus_requester_price_cap;
    }

    @Override
    protected void setHintText() {
        getLabelView().setText(priceCapLabel);
    }

    @Override
    protected Object extractValue(OrderDisplay orderDisplay) {
        return orderDisplay.getLimitDisplay();
    }

    private static final String priceCapLabel = ResourceLookup.getString(StringRes.PRICE_CAP);

    @Override
    public void updateVisibility() {
        // Shown only for the Midprice order, whose price is the cap.
        setVisible(getOwner2().hasPriceCap());
    }

    @Override
    protected boolean isEmptyValueAllowed() {
        return true;
    }

    @Override
    public boolean isPickerOnly() {
        return false;
    }

    @Override
    protected boolean isPriceRequired() {
        return true;
    }

    @Override
    protected boolean clearOnCancel() {
        // Cancel leaves the cap as none and reports the cancel as handled.
        applyValue(PriceRule.NONE_VALUE);
        return true;
    }

    @Override
    protected void stepValue(boolean up) {
        // Stepping down from none does nothing, and from 0 or from exactly one step it becomes
        // none instead of 0; for example with a step of 0.05 a stored 0.05 stepped down yields
        // none. Stepping up always defers to the parent.
        if (!up) {
            Double initialValue = getStoredValue();
            if (PriceRule.isNone(initialValue)) {
                return;
            } else if (initialValue == 0 || initialValue == getStepSize(initialValue)) {
                setValue(PriceRule.NONE_VALUE);
                return;
            }
        }
        super.stepValue(up);
    }

    @Override
    protected Double parseValue(String textValue) {
        textValue = trimOrEmpty(textValue);
        // The sentinel check comes first, so the parent parser never sees the sentinel text.
        return PriceRule.isSentinel(textValue) ? PriceRule.NONE_VALUE : super.parseValue(textValue);
    }

    @Override
    protected String formatValue(Double value) {
        return PriceRule.isNone(value) ? PriceRule.SENTINEL_TEXT : super.formatValue(value);
    }

    @Override
    public Double getValue() {
        EditText editText = getEditText();
        String inputText = trimOrEmpty(getInputText());
        Double v;
        if (PriceRule.isSentinel(inputText)) {
            v = PriceRule.NONE_VALUE;
        } else {
            // Only while the editor has focus is the typed text pushed into the current value;
            // otherwise the stored value is returned unchanged. Blank input stores
            // Double.MAX_VALUE when the old value was unset, else Double.MIN_VALUE.
            if (editText.hasFocus()) {
                Double old = getStoredValue();
                if (LogUtils.isBlank(inputText)) {
                    setCurrentValue(PriceRule.isUnset(old) ? Double.MAX_VALUE : Double.MIN_VALUE);
                } else {
                    setCurrentValue(parseValue(inputText));
                }
            }
            v = getStoredValue();
        }
        return v;
    }

    @Override
    protected void setEditorText(String text) {
        // With none stored, empty or sentinel text is shown as an empty field and marked valid
        // instead of going through the parent.
        if (isEmptyValueAllowed() && (BaseUtils.isEmptyText(text) || PriceRule.isSentinel(text)) && PriceRule.isNone(getStoredValue())) {
            getEditText().setText("");
            applyValidity(true);
        } else {
            super.setEditorText(text);
        }
    }
}
