/*
 * Quantity row of the order page, built on the decimal wheel editor. applySizeRules stores the
 * order rules and sets the step from the size increment, the unit label, the row label and the
 * keyboard; formatting and the multiple-of check then use those rules with the security type read
 * once in the constructor. A quantity produced elsewhere can be pushed in with setPendingValue,
 * which reaches an open wheel dropdown at once and any dropdown created later. Binding an order
 * shows its quantity and disables the editor only when data is valid, the order has a category and
 * it is pre-submitted.
 */
package atws.shared.activity.orderentry;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.UnknownFormatConversionException;

import atws.shared.activity.wheeleditor.DecimalWheelDialog;
import atws.shared.activity.wheeleditor.DecimalWheelEditor;
import atws.shared.activity.wheeleditor.QuantityWheelDialog;
import atws.shared.activity.wheeleditor.NumericWheelEditorDialog;
import atws.shared.lang.ResourceLookup;
import atws.shared.AppResources.StringRes;
import atws.shared.AppResources.ViewIds;
import messages.core.FixTags;
import app.order.FieldTag;
import app.order.OrderDisplay;
import app.order.OrderRulesResponse;
import app.order.OrderStatusUtils;
import contract.SecType;
import app.LogUtils;

/**
 * Quantity editor; stepping and formatting depend on the order rules set through applySizeRules.
 */
public class QuantityEditor extends DecimalWheelEditor {

    public static final String quantityLabel = ResourceLookup.getString(StringRes.QUANTITY);
    /**
     * Security type from the parent's settings, fixed at construction; NONE when there is no
     * parent or no settings.
     */
    private SecType quantityMode;
    /**
     * Null until applySizeRules runs; getMultipleError dereferences it.
     */
    private OrderRulesResponse order;
    /**
     * The open wheel dropdown, cleared on dismiss so setPendingValue only reaches a live one.
     */
    private QuantityWheelDialog dropdown;
    /**
     * Last quantity from setPendingValue, handed to each new dropdown in createDialog.
     */
    private String pendingValue;
    private String defaultText;
    private String orderLabel;
    private String equityWithLoan;

    @Override
    protected Double parseValue(String textValue) {
        return parseDouble(textValue);
    }

    @Override
    public String formatValue(Object value) {
        return formatDouble((Double) value);
    }

    @Override
    protected String formatItem(Object item) {
        return formatQuantity((Double) item);
    }

    @Override
    protected int getRowIdRes() {
        return ViewIds.hidden_focus_requester_qty;
    }

    /**
     * Whether the field may be left empty; a quantity may not.
     */
    protected boolean isEmptyAllowed() {
        return false;
    }

    @Override
    protected boolean hasSelectedValueInList() {
        return false;
    }

    public void applySizeRules(OrderRulesResponse order) {
        this.order = order;
        // The increment is truncated to its int part before use, so for example 2.5 becomes a step
        // of 2.0.
        setStep(Double.valueOf(order.getSizeIncrementValue().intValue()));
        orderLabel = order.getCurrencyValue();
        showDefaultText(order);
        EditText editText = getEditText();
        if (editText != null) {
            configureInput(editText);
        }
    }

    protected void showDefaultText(OrderRulesResponse order) {
        defaultText = order.getDisplayTextValue();
        // The rules' display text replaces the row label when non-blank; otherwise the generic
        // quantity label is shown.
        if (LogUtils.isNotBlank(defaultText)) {
            getLabelView().setText(defaultText);
        } else {
            getLabelView().setText(quantityLabel);
        }
    }

    public QuantityEditor(
            OrderPage holder,
            Activity activity,
            ArrayList<Integer> incrementValues,
            View listItem,
            int editResId,
            int valueResid,
            int pickerResId,
            int minusButtonResId,
            int plusButtonResId,
            FieldRow.Listener callback) {
        // The container view is null when the holder has no UI.
        super(
                holder.getHolderUi() != null ? holder.getHolderUi().getContainerView() : null,
                holder,
                activity,
                incrementValues,
                listItem,
                Integer.MAX_VALUE,
                editResId,
                valueResid,
                pickerResId,
                minusButtonResId,
                plusButtonResId,
                callback);
        DialogActivityContract parent = getOwner2() != null ? getOwner2().getHolderUi() : null;
        quantityMode = (parent != null && parent.getSettings() != null) ? SecType.fromCode(parent.getSettings().getSecType()) : SecType.NONE;
    }

    @Override
    protected void configureInput(EditText editText) {
        DialogActivityContract parent = getOwner2() != null ? getOwner2().getHolderUi() : null;
        // The security type is read again on each call rather than taken from quantityMode.
        SecType secType =
                (parent != null && parent.getSettings() != null) ? SecType.fromCode(parent.getSettings().getSecType()) : SecType.NONE;
        // Decimal input is allowed only when selling a FUND; every other case gets whole-number
        // input.
        boolean allSold =
                secType == SecType.FUND
                && getOwner2() != null
                && getOwner2().getSide() == 'S';
        editText.setInputType(allSold ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL : InputType.TYPE_CLASS_NUMBER);
    }

    @Override
    public FieldTag getEmptyValue() {
        return OrderPage.quantityParam;
    }

    @Override
    protected DecimalWheelDialog createDialog(Activity activity, Intent intent, NumericWheelEditorDialog.ValueSetListener valueSetListener, ViewGroup viewGroup, View targetView) {
        dropdown = new QuantityWheelDialog(activity, intent, valueSetListener, viewGroup, targetView);
        dropdown.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                dropdown = null;
            }
        });
        dropdown.setQuantity(pendingValue);
        return dropdown;
    }

    @Override
    public void bindModel(Object orderObject) {
        OrderDisplay orderDisplay = (OrderDisplay) orderObject;

        // show value from order
        Object priceText = orderDisplay.getPriceText();
        // An Integer is used directly; any other value is parsed from its text, with null parsed
        // as an empty string.
        double quantity = (priceText instanceof Integer) ? ((Integer) priceText).intValue() : parseDouble(priceText != null ? priceText.toString() : "")
                .doubleValue();
        applyValue(Double.valueOf(quantity));

        // enable/disable editor
        setEnabledState(
                !isDataValid() ||
                orderDisplay.getCategory() == null ||
                !OrderStatusUtils.isPreSubmitted(orderDisplay.getLabel() != null ? orderDisplay.getLabel().toString() : null)
        );
    }

    /** The account's equity with loan value, kept for sizing the order against the account. */
    public void setEquityWithLoan(String equityWithLoan) {
        this.equityWithLoan = equityWithLoan;
    }

    public String getEquityWithLoan() {
        return equityWithLoan;
    }

    public String getMultipleError() {
        Double value = (Double) getValue();
        // Needs applySizeRules to have been called first; returns null when there is no value or it
        // is a valid multiple.
        return (value != null && order.isNotMultipleOf(value))
                ? ResourceLookup.getFormattedString(
                        StringRes.ORDER_SIZE_NOT_MULTIPLE_LOT_SIZE_ERR,
                        new Object[]{value.toString(), order.getRequiredMultipleValue().toString()})
                : null;
    }

    /**
     * The order screens build their page as an OrderEntryDataHolder, which the rules format by.
     */
    private OrderEntryDataHolder getDataHolder() {
        // Throws ClassCastException when the owner is not an OrderEntryDataHolder.
        return (OrderEntryDataHolder) getOwner2();
    }

    @Override
    public String formatDouble(Double value) {
        if (value == null) {
            return "";
        } else {
            return OrderRulesResponse.formatPriceFor(value.doubleValue(), quantityMode, getDataHolder());
        }
    }

    // format quantity respecting the focus of the editor
    protected String formatQuantity(Double value) {
        String quantity = "";
        try {
            if (value != null) {
                EditText editText = getEditText();
                // The editor's focus state is passed to the formatter as the realtime flag.
                boolean realtime = editText != null && editText.hasFocus();
                quantity = OrderRulesResponse.formatPriceValue(value, realtime, orderLabel, quantityMode, getDataHolder());
            }
        } catch (UnknownFormatConversionException e) {
            // fallback to the raw quantity
            quantity = value.toString();
        }
        return quantity;
    }

    @Override
    protected Double parseDouble(String propertyValue) {
        Double quantity;
        if (LogUtils.isSameText(propertyValue, " ")) {
            quantity = super.parseDouble(propertyValue);
        } else {
            quantity = super.parseDouble(propertyValue);
        }
        return quantity;
    }

    public void setPendingValue(String quantity) {
        // The open dropdown is updated at once, and the value is also kept so a dropdown created
        // later starts with it.
        if (dropdown != null) {
            dropdown.setQuantity(quantity);
        }
        pendingValue = quantity;
    }

    @Override
    public int getMaxValues() {
        return FixTags.size.getValue();
    }

    @Override
    public void updateVisibility() {
        // Always visible, whatever the order type.
        setVisible(true);
    }
}
