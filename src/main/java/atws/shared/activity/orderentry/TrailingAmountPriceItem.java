/*
 * Trailing amount editor built on AbstractValueEditor over the trailing holder's edit, value,
 * drop-down, editor and minus/plus views, with its step buttons hidden. It is visible only for
 * stop-type orders, disabled for bracket orders, and sizes its edit field from the order's price
 * precision.
 */
package atws.shared.activity.orderentry;

import android.view.View;

import app.order.FieldTag;
import app.order.OrderDisplay;
import app.order.OrderRulesResponse;

import atws.shared.AppResources.ViewIds;

public class TrailingAmountPriceItem extends AbstractValueEditor {
    private final View labelHolder;
    private final OrderPage owner3;

    public FieldTag getEmptyValue() {
        return OrderPage.TRAILING_AMOUNT_TAG;
    }

    protected boolean shouldHideStepButtons() {
        return true;
    }

    protected int getRowIdRes() {
        return ViewIds.hidden_focus_requester_trail;
    }

    public TrailingAmountPriceItem(DialogActivityContract contract, final FieldRow.Listener callback2, OrderPage holder) {
        super(holder, contract, null, contract.findViewById(ViewIds.LinearLayoutTrailingHolder), ViewIds.EditTrailing, ViewIds.TextViewTrailingValue, callback2, ViewIds.TrailingDropDown, ViewIds.TrailingEditor, ViewIds.TrailingMinus, ViewIds.TrailingPlus);
        labelHolder = contract.findViewById(ViewIds.trailing_label_holder);
        owner3 = holder;
    }

    public void bindModel(Object model) {
        setRawValue(((OrderDisplay) model).getTrailingAmount());
        setEnabledState(!owner3.isBracketOrder());
    }

    void setOrder( OrderRulesResponse order ) {
        super.setOrder(order);
        if (order != null) {
            // Width follows precision: more than 4 digits gives 5 ems, so 6 digits gives 5 ems and
            // 2 digits gives 4 ems.
            getEditText().setEms(order.getPrecisionRules().getDigits() > 4 ? 5 : 4);
        }
    }

    protected void onValidityChanged(boolean shown) {
        super.onValidityChanged(shown);
        // The label holder follows the read-only label, visible when the value is shown and hidden
        // while editing.
        labelHolder.setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    public void updateVisibility() {
        setVisible(owner3.isStopTypeOrder());
    }

    public String toString() {
        return "TrailingAmount[OrderParamItemPrice]";
    }
}
