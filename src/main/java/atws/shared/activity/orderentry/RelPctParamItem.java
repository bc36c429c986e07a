/*
 * An editor row for the relative percent offset, holding a Double. Text is parsed and formatted
 * through an optional price rule, or through plain Double conversion when no rule is set. The step
 * size feeds the plus and minus buttons, the wheel editor intent and the price dialog. Binding
 * applies Double values, but shows any other value as text on both the value view and the action
 * button. Range checks rely on isValidNumber.
 */
package atws.shared.activity.orderentry;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import app.LogUtils;
import atws.shared.AppResources;
import atws.shared.activity.wheeleditor.PriceWheelDialog;
import atws.shared.activity.wheeleditor.WheelCurveValue;
import atws.shared.app2.ComponentLocator;
import atws.shared.lang.ResourceLookup;
import atws.shared.ui.component.PriceWheelInput;
import app.order.FieldTag;
import app.order.OrderDisplay;
import pricing.Price;
import pricing.PriceRule;

public class RelPctParamItem extends EditableParamItem {

    /**
     * Step size, 1.0 until setStep changes it.
     */
    private Double step = 1.0;
    /**
     * When null, parseDouble and formatDouble fall back to plain Double conversion.
     */
    private PriceRule formatter;

    @Override
    protected Object parseValue(String data_) {
        return parseDouble(data_);
    }

    @Override
    protected String formatValue(Object adapterItem_) {
        return formatDouble((Double) adapterItem_);
    }

    @Override
    public boolean isValidValue(Object data_) {
        return isInRange((Double) data_);
    }

    public RelPctParamItem(DialogActivityContract u_, Listener c_, OrderPage aa_) {
        super(aa_, u_.getActivity(), null, u_.findViewById(AppResources.ViewIds.LinearLayoutRelPctHolder),
                AppResources.ViewIds.EditRelPct, AppResources.ViewIds.TextViewRelPctValue, AppResources.ViewIds.RelPctDropDown, AppResources.ViewIds.RelPctEditor, AppResources.ViewIds.RelPctMinus,
                AppResources.ViewIds.RelPctPlus, c_);
    }

    @Override
    protected int getRowIdRes() {
        return AppResources.ViewIds.hidden_focus_requester_rel_pct;
    }

    void setStep(Double b) {
        step = b;
    }

    void setFormatter(PriceRule a) {
        formatter = a;
    }

    @Override
    protected Intent createIntent(Activity activity) {
        Intent i = new Intent(activity, ComponentLocator.getScreenRouter().getPriceWheelEditorClass());
        i.putExtra("atws.activity.wheeleditor.hasMktData", true);
        i.putExtra("atws.activity.wheeleditor.hideStepButtons", false);
        // The wheel value carries the field name, a confirmation string, the formatter, the
        // current value and the step.
        WheelCurveValue value = new WheelCurveValue(getEmptyValue().getName(), ResourceLookup.getString(AppResources.StringIds.WHEEL_CONFIRMATION_ORDER), formatter,
                ((Double) getCurrentValue()).doubleValue(), step.doubleValue());
        i.putExtra("atws.activity.wheeleditor.intwheelcurvalue", value);
        return i;
    }

    protected Double parseDouble(String data_) {
        // Blank or null text yields 0.0. A formatter that parses to null also leaves 0.0.
        Double d = 0.0;
        if (!LogUtils.isBlank(data_)) {
            String absolutePrice = data_.trim();
            try {
                if (formatter == null) {
                    d = Double.parseDouble(absolutePrice);
                } else if (formatter.parse(absolutePrice) != null) {
                    d = formatter.parse(absolutePrice).getValue();
                }
            } catch (NumberFormatException e) {
                // Example: with no formatter, the text abc throws and returns Double.MAX_VALUE
                // rather than 0.0.
                return Double.MAX_VALUE;
            }
        }
        return d;
    }

    protected String formatDouble(Double value_) {
        String rvString;
        if (formatter == null) {
            // A null value formats as an empty string. With a formatter, so does any value it
            // cannot turn into a price.
            rvString = value_ == null ? "" : value_.toString();
        } else {
            rvString = formatter.toPriceOrNull(value_) == null ? "" : AbstractValueEditor.formatPrice(value_, formatter);
        }
        return rvString;
    }

    @Override
    public FieldTag getEmptyValue() {
        return OrderPage.relPrcOffsetParam;
    }

    @Override
    public void bindModel(Object data_) {
        OrderDisplay displayAttr = (OrderDisplay) data_;
        Object val = displayAttr.getPercentChange();
        // Only Double values go through applyValue. A null value shows as empty text on both
        // views.
        if (val instanceof Double) {
            applyValue((Double) val);
        } else {
            getValueView().setText(val != null ? val.toString() : "");
            getActionButton().setText(val != null ? val.toString() : "");
        }
    }

    @Override
    public void updateVisibility() {
        setVisible(getOwner2().isRelPctVisible());
    }

    @Override
    protected void applyText(String s_) {
        // Invalid text arrives here as Double.MAX_VALUE or 0.0 from parseDouble and is stored as
        // it is.
        Double param = parseDouble(s_);
        setValue(param);
    }

    @Override
    protected void stepValue(boolean up_) {
        Double d = (Double) getCurrentValue();
        // The formatter and step are passed to PriceWheelInput, and the price value of the result
        // is stored.
        setValue((up_ ? PriceWheelInput.addStep(d.doubleValue(), formatter, step.doubleValue())
                : PriceWheelInput.subtractStep(d.doubleValue(), formatter, step.doubleValue())).getPriceValue());
    }

    @Override
    protected void onEditorAction(Activity activity, View button_) {
        // Nothing happens while a dialog is already attached, so a second one never opens.
        if (getDialog() != null) {
            return;
        }
        Double value = (Double) getCurrentValue();
        // An out-of-range value is reset to 0.0 before the dialog opens.
        if (!isInRange(value)) {
            value = 0.0;
        }
        Price v = formatter.toPriceOrNull(value);
        Price s = formatter.toPriceOrNull(step);
        attachDialog(PriceWheelDialog.showPriceDialog(activity, formatter, v, s, this, null, getOwner2().getHolderUi().getContainer(), button_, false, getOwner2(), true));
    }

    public boolean isInRange(Double value) {
        return isValidNumber(value);
    }
}
