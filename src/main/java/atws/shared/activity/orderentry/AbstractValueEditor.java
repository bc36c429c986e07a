/*
 * Edits a price-like order field as a Double, converting between typed text, numbers and price
 * wheel input. Until applyRules supplies an OrderRulesResponse, text is parsed with
 * Double.parseDouble and formatted with toString; after that the rules' PriceRule drives parsing,
 * formatting, step size and the edit text's input setup. The plus and minus buttons call stepValue
 * and the editor action opens a price wheel dialog. Both fall back to a default price taken from
 * the parent's market record when the field holds no usable price. Subclasses tune behaviour
 * through the boolean hooks, which are copied into the wheel intent extras and the dialog
 * arguments.
 */
package atws.shared.activity.orderentry;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

import atws.shared.activity.wheeleditor.PriceWheelDialog;
import atws.shared.activity.wheeleditor.WheelCurveValue;
import atws.shared.app2.ComponentLocator;
import atws.shared.lang.ResourceLookup;
import atws.shared.AppResources.StringRes;
import atws.shared.ui.component.PriceWheelInput;
import atws.shared.util.ViewUtils;
import app.order.OrderRulesResponse;
import pricing.MarketRecord;
import pricing.Price;
import pricing.PriceRule;
import app.LogUtils;

public abstract class AbstractValueEditor extends EditableParamItem<Double> {

    /**
     * Supplies the activity, the market record (getSettings), the order side (getKeyChar) and the
     * container view used by the dialog and by the default-price logic.
     */
    private final DialogActivityContract parent;
    /**
     * Null until applyRules runs; while it is null getPriceRule returns null and parsing and
     * formatting use plain Double conversion.
     */
    private OrderRulesResponse order;

    public AbstractValueEditor(
            OrderPage holder,
            DialogActivityContract parent,
            ArrayList<Double> incrementValues,
            View listItem,
            int editResId,
            int valueResid,
            atws.shared.activity.orderentry.FieldRow.Listener callback,
            int pickerResId,
            int editorResId,
            int minusButtonResId,
            int plusButtonResId) {
        super(
                holder,
                parent.getActivity(),
                incrementValues,
                listItem,
                editResId,
                valueResid,
                pickerResId,
                editorResId,
                minusButtonResId,
                plusButtonResId,
                callback);
        this.parent = parent;
    }

    /**
     * The hooks below are overridden by subclasses; each value is copied into the wheel intent
     * extras or passed to the price dialog.
     */
    protected boolean shouldHideStepButtons() {
        return false;
    }

    protected boolean isPriceRequired() {
        return true;
    }

    protected boolean isEmptyAllowed() {
        return false;
    }

    protected boolean isEmptyValueAllowed() {
        return false;
    }

    protected boolean isStopPriceField() {
        return false;
    }

    public AbstractValueEditor(
            OrderPage holder,
            DialogActivityContract parent,
            ArrayList<Double> incrementValues,
            View listItem,
            int editResId,
            int valueResid,
            atws.shared.activity.orderentry.FieldRow.Listener callback,
            int pickerResId,
            int editorResId,
            int minusButtonResId,
            int plusButtonResId,
            int hintResId,
            int hintTextResId) {
        this(
                holder,
                parent,
                incrementValues,
                listItem,
                editResId,
                valueResid,
                callback,
                pickerResId,
                editorResId,
                minusButtonResId,
                plusButtonResId);
        // The hint is set only when the found view is a TextView; a missing view or any other view
        // type is skipped.
        View view = listItem.findViewById(hintResId);
        if (view instanceof TextView)
            ((TextView) view).setText(hintTextResId);
    }

    /**
     * Creates and initializes an {@link Intent} object containing the configuration
     * required for displaying the WheelEditor.
     *
     * @param context the Context
     * @return an {@link Intent} object containing the necessary configuration
     * for the WheelEditor
     */
    @Override
    protected Intent createIntent(Activity context) {
        Double priceValue = getValue();
        Intent intent = new Intent(context, ComponentLocator.getScreenRouter().getPriceWheelEditorClass());
        putWheelExtras(priceValue, intent);
        return intent;
    }

    /**
     * Needs rules applied and a non-null value, because getStepSize reads order and the value is
     * unboxed for the WheelCurveValue.
     */
    private void putWheelExtras(Double priceValue, Intent intent) {
        intent.putExtra("atws.activity.wheeleditor.hasMktData", true);
        intent.putExtra("atws.activity.wheeleditor.hideStepButtons", shouldHideStepButtons());
        WheelCurveValue wcv = new WheelCurveValue(
                getEmptyValue().getName(),
                ResourceLookup.getString(StringRes.WHEEL_CONFIRMATION_ORDER),
                getPriceRule(),
                priceValue.doubleValue(),
                getStepSize(priceValue));
        intent.putExtra("atws.activity.wheeleditor.intwheelcurvalue", wcv);
        intent.putExtra("atws.activity.wheeleditor.price.required", isPriceRequired());
        intent.putExtra("atws.activity.wheeleditor.empty_allowed", isEmptyAllowed());
        intent.putExtra("atws.activity.wheeleditor.empty_value_allowed", isEmptyValueAllowed());
    }

    protected void setRawValue(Object value) {
        // A Double is applied as is; anything else is parsed from its text, and null becomes an
        // empty string that parseValue turns into UNSET_VALUE.
        Double doubleVal = (value instanceof Double) ? (Double) value : parseValue((value != null) ? value.toString() : "");
        applyValue(doubleVal);
    }

    @Override
    protected Double parseValue(String textValue) {
        // Blank text and text that fails to parse both map to UNSET_VALUE, so a
        // NumberFormatException from parsePriceText never escapes.
        textValue = trimOrEmpty(textValue);
        Double value;
        if (LogUtils.isBlank(textValue)) {
            value = PriceRule.UNSET_VALUE;
        } else {
            try {
                value = parsePriceText(textValue);
            } catch (NumberFormatException ex) {
                value = PriceRule.UNSET_VALUE;
            }
        }
        return value;
    }

    /**
     * Checks run in order: sentinel text gives NONE_VALUE; without rules the text is parsed as a
     * plain double and may throw; the text of UNSET_VALUE gives UNSET_VALUE back; otherwise the
     * price rule parses it, and a null Price also yields UNSET_VALUE.
     */
    protected Double parsePriceText(String textValue) {
        Double value;
        if (PriceRule.isSentinel(textValue)) {
            value = PriceRule.NONE_VALUE;
        } else if (order == null) {
            value = Double.parseDouble(textValue);
        } else if (LogUtils.isBlank(textValue) || LogUtils.isSameText(Double.toString(PriceRule.UNSET_VALUE), textValue)) {
            value = PriceRule.UNSET_VALUE;
        } else {
            Price price2 = getPriceRule().parse(textValue);
            value = (price2 != null) ? price2.getBoxedValue() : PriceRule.UNSET_VALUE;
        }
        return value;
    }

    @Override
    protected String formatValue(Double value) {
        // An unset value shows as empty text only when the field allows empty; otherwise an unset
        // value skips the rules branch and falls through to toString.
        if (isEmptyAllowed() && PriceRule.isUnset(value)) {
            return "";
        }
        if (order != null && !PriceRule.isUnset(value)) {
            // The Price is built only to check that the rule can represent the value; formatPrice
            // converts it again for the text, and "" is returned when it cannot.
            Price price2 = getPriceRule().toPriceOrNull(value);
            return (price2 != null) ? formatPrice(value, getPriceRule()) : "";
        }
        return (value == null) ? "" : value.toString();
    }

    @Override
    public Double getValue() {
        Double value;
        // Blank input reads as UNSET_VALUE without consulting the parent, but only for fields that
        // allow empty.
        if (LogUtils.isBlank(trimOrEmpty(getInputText())) && isEmptyAllowed())
            value = PriceRule.UNSET_VALUE;
        else
            value = super.getValue();

        return value;
    }

    protected PriceRule getPriceRule() {
        return (order != null) ? order.getPrecisionRules() : null;
    }

    /**
     * Needs applyRules first, since order is read without a null check. The step is looked up for
     * the given value: the order formats a threshold for it and the rule parses that text back;
     * null or unset values use the threshold at 0.
     */
    protected double getStepSize(Double value) {
        if (value == null || PriceRule.isUnset(value))
            value = 0D;
        String thresholdText = order.formatThreshold(value);
        PriceRule priceRule = getPriceRule();
        return priceRule.parseAuto(thresholdText).getValue();
    }

    /**
     * Formats the price
     *
     * @param value double value of the price
     * @return string formatted string representation of that double value
     */
    @Deprecated
    public static String formatPrice(Double value, PriceRule priceRule) {
        // Writes the sign or whole part, then the separator, then the fraction part. Zero under a
        // fractional rule returns "0" at once; a fractional price whose whole part is 0 omits the
        // whole part and writes only '-' when negative, so its text starts at the separator.
        StringBuilder sb = new StringBuilder();
        Price specificPrice =  priceRule.toPriceOrNull(value);
        if ( priceRule.isFractional() && value != null && value == 0) {  // zero is shown as a plain "0"
            return "0";

        } else if (priceRule.isFractional() && specificPrice.getWholePart() == 0) {
            if (value < 0) {
                sb.append('-');
            }
        } else {
            sb.append(specificPrice.formatWholePart());
        }

        sb.append(specificPrice.getSeparator());
        sb.append(specificPrice.getFractionPart());
        return sb.toString();
    }

    @Override
    protected void applyText(String editValue) {
        PriceRule priceRule = getPriceRule();
        Double oldValue = getStoredValue();
        if (priceRule != null) {
            // The edit text is parsed with this field's required, empty and empty-value flags; an
            // unparseable entry restores the previous value's text, or clears the editor when that
            // value is invalid.
            Price price =
                    PriceWheelInput.parsePriceText(editValue, isPriceRequired(), isEmptyAllowed(), isEmptyValueAllowed(), priceRule);

            if (price != null) {
                setValue(price.getBoxedValue());
            } else {
                setEditorText(isValidValue(oldValue) ? formatValue(oldValue) : "");
            }
        } else {
            // Without rules nothing is applied: the editor reverts to the old value's text and the
            // failure is logged.
            setEditorText(isValidValue(oldValue) ? formatValue(oldValue) : "");
            LogUtils.logFailure("Price rules are not defined. Cannot apply value.");
        }
    }

    @Override
    protected void stepValue(boolean up) {
        // A null value steps from 0, while an unset or none value first jumps to the market-data
        // default and steps from there.
        Double currentValue = getValue();
        if (currentValue == null) {
            currentValue = 0D;
        } else if (PriceRule.isUnset(currentValue) || PriceRule.isNone(currentValue)) {
            currentValue = computeDefaultValue();
        }
        // The step size is taken at the starting value, not at the result.
        Double delta = getStepSize(currentValue);
        PriceRule pr = getPriceRule();
        Price newPrice = up
                ? PriceWheelInput.addStep(currentValue, pr, delta) : PriceWheelInput.subtractStep(currentValue, pr, delta);
        setValue(newPrice.getBoxedValue());
    }

    @Override
    protected void onEditorAction(Activity activity, View view) {
        Double currentValue = getValue();
        boolean isUserValue = true;
        // An invalid, zero or none value is replaced by the market default and flagged as not
        // user-entered before the dialog opens.
        if (!isValidValue(currentValue) || currentValue == 0 || PriceRule.isNone(currentValue)) {
            currentValue = computeDefaultValue();
            isUserValue = false;
        }
        PriceRule rule = getPriceRule();
        // Market settings reach the dialog only for the stop price field; every other field passes
        // null.
        Dialog dialog = PriceWheelDialog.showPriceDialog(activity,
                rule,
                rule.toPriceOrNull(currentValue),
                rule.toPrice(getStepSize(currentValue)),
                this,
                isStopPriceField() ? parent.getSettings() : null,
                parent.getContainerView(),
                view,
                isEmptyValueAllowed(),
                getOwner2(),
                isUserValue);
        attachDialog(dialog);
    }

    /**
     * Computes a default price from the market data.
     * @return Double  default price, or 0 if none is available
     */
    private Double computeDefaultValue() {
        // Priority: the bid for side 'B', the ask for side 'S', then the bid-ask midpoint when
        // both are non-zero, then the fallback price, then the bid alone, then the ask alone, and
        // 0 when none applies or there is no market record. The getRegion text is held as bid and
        // the getCurrencyCode text as ask; a parse failure leaves either one null.
        MarketRecord mdr = parent.getSettings();
        if (mdr != null) {
            char orderSide = parent.getKeyChar();
            String bid = mdr.getRegion();
            String ask = mdr.getCurrencyCode();
            Double bidPrice = null;
            Double askPrice = null;
            try {
                if (LogUtils.isNotBlank(bid)) {
                    bidPrice = parsePriceText(bid);
                }
            } catch (NumberFormatException nfe) {
                /*ignore*/
            }
            try {
                if (LogUtils.isNotBlank(ask)) {
                    askPrice = parsePriceText(ask);
                }
            } catch (NumberFormatException nfe) {
                /*ignore*/
            }
            switch (orderSide) {
                case 'B':
                    if (!LogUtils.isNullOrZero(bidPrice)) {
                        return bidPrice;
                    }
                    break;
                case 'S':
                    if (!LogUtils.isNullOrZero(askPrice)) {
                        return askPrice;
                    }
                    break;
                default:
                    break;
            }
            // Example: bid 10.0 and ask 10.5 with a side other than 'B' or 'S' give 10.25, which
            // goes through parsePriceText so the midpoint gets the same rule parsing as the
            // quotes.
            if (!LogUtils.isNullOrZero(bidPrice) && !LogUtils.isNullOrZero(askPrice)) {
                try {
                    // default to the average of bid and ask
                    return parsePriceText(Double.valueOf((bidPrice + askPrice) / 2d).toString());
                } catch (NumberFormatException nfe) {
                    // ignored
                }
            }

            String last = mdr.getFallbackPrice();
            if (LogUtils.isNotBlank(last)) {
                try {
                    Double lastPrice = parsePriceText(last);
                    if (!LogUtils.isNullOrZero(lastPrice)) {
                        return lastPrice;
                    }
                } catch (NumberFormatException nfe) {
                    /* ignore */
                }
            }
            if (!LogUtils.isNullOrZero(bidPrice)) {
                return bidPrice;
            }
            if (!LogUtils.isNullOrZero(askPrice)) {
                return askPrice;
            }
        }
        return 0d;
    }

    @Override
    public boolean isValidValue(Double value) {
        return isValidNumber(value);
    }

    @Override
    protected boolean clearOnCancel() {
        // Cancel resets the field to 0 and reports the cancel as handled by returning true.
        applyValue(0D);
        return true;
    }

    /**
     * Takes the order rules prices are parsed, formatted and stepped by.
     */
    @Override
    public void applyRules(OrderRulesResponse rules) {
        setOrder(rules);
    }

    public Double getDoubleValue() {
        return getCurrentValue();
    }

    /**
     * Stores the rules and, when the edit view exists, reapplies the price rule to it so its input
     * follows the new rules.
     */
    void setOrder(OrderRulesResponse order) {
        this.order = order;
        if (getEditText() != null) {
            ViewUtils.applyPriceRule(getEditText(), getPriceRule());
        }
    }
}
