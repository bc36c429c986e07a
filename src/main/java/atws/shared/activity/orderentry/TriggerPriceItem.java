/*
 * Trigger price editor over the trigger holder's views, marked as a stop price field. It is
 * visible only for trigger order types and disabled for bracket orders.
 */
package atws.shared.activity.orderentry;

import app.order.FieldTag;
import app.order.OrderDisplay;

import atws.shared.AppResources.ViewIds;

public abstract class TriggerPriceItem extends AbstractValueEditor {

    public TriggerPriceItem(final DialogActivityContract contract, final FieldRow.Listener callback2, OrderPage holder) {
        super(holder, contract, null, contract.findViewById(ViewIds.LinearLayoutTriggerHolder), ViewIds.EditTrigger, ViewIds.TextViewTriggerValue, callback2, ViewIds.TriggerPriceDropDown, ViewIds.TriggerPriceEditor, ViewIds.TriggerPriceMinus, ViewIds.TriggerPricePlus);
    }

    protected boolean isStopPriceField() {
        return true;
    }

    /**
     * This tag's id also serves as the request code when EditableParamItem launches its picker
     * activity.
     */
    public FieldTag getEmptyValue() {
        return OrderPage.TRIGGER_PRICE_TAG;
    }

    protected int getRowIdRes() {
        return ViewIds.hidden_focus_requester_trigger_price;
    }

    public void updateVisibility() {
        setVisible( getOwner2().isTriggerOrderType());
    }

    public void bindModel(Object model) {
        final OrderDisplay display = (OrderDisplay) model;
        // An order that is not active yet seeds the field with the last price instead of the
        // trigger price.
        setRawValue( isActive() ? display.getTriggerPrice() : display.getLastPrice() );
        // Bracket orders lock the field whichever price seeded it.
        setEnabledState(!getOwner2().isBracketOrder());
    }
}
