/*
 * Stop price row: a price field from AbstractValueEditor whose visibility follows the owner's
 * stop-price flag. As the stop price field it hands market settings to the price dialog; binding
 * shows the order's getFormattedAvg value and locks the row for bracket orders.
 */
package atws.shared.activity.orderentry;

import atws.shared.AppResources.ViewIds;
import app.order.FieldTag;
import app.order.OrderDisplay;
import app.order.OrderType;

public class StopPriceEditor extends AbstractValueEditor {

    public StopPriceEditor(DialogActivityContract parent, Listener listener, OrderPage holder) {
        super(
                holder,
                parent,
                null,
                parent.findViewById(ViewIds.LinearLayoutStopHolder),
                ViewIds.EditStop,
                ViewIds.TextViewStopValue,
                listener,
                ViewIds.StopPriceDropDown,
                ViewIds.StopPriceEditor,
                ViewIds.StopPriceMinus,
                ViewIds.StopPricePlus);
    }

    @Override
    protected boolean isStopPriceField() {
        return true;
    }

    @Override
    public FieldTag getEmptyValue() {
        return OrderPage.stopPriceParam;
    }

    @Override
    protected int getRowIdRes() {
        return ViewIds.hidden_focus_requester_stp_price;
    }

    @Override
    public void updateVisibility() {
        setVisible(getOwner2().isStopPriceVisible());
    }

    @Override
    public void bindModel(Object orderObject) {
        OrderDisplay orderDisplay = (OrderDisplay) orderObject;

        // show value from order
        setRawValue(orderDisplay.getFormattedAvg());

        // enable/disable editor
        setEnabledState(!getOwner2().isBracketOrder());
    }

    @Override
    protected boolean isPriceRequired() {
        // Every order type except TRAILING_STOP requires a price; this flag reaches the wheel
        // extras and the parser used in applyText.
        return getOwner2().getCurrentOrderType() != OrderType.TRAILING_STOP;
    }
}
