/*
 * An edit row for the limit price offset. It is shown, and may be left empty, only when the order
 * page reports a side-change type. It binds from the display model's display name and always hides
 * its step buttons. A price is never required. It formats with an inverse copy of the inherited
 * price rule.
 */
package atws.shared.activity.orderentry;

import atws.shared.AppResources;
import app.order.FieldTag;
import app.order.OrderDisplay;
import pricing.PriceRule;

public class LimitOffsetParamItem extends AbstractValueEditor {

    private final OrderPage orderParams;

    public LimitOffsetParamItem(DialogActivityContract u_, Listener c_, OrderPage aa_) {
        super(aa_, u_, null, u_.findViewById(AppResources.ViewIds.LinearLayoutLimitOffsetHolder), AppResources.ViewIds.EditLimitPriceOffset, AppResources.ViewIds.TextViewLimitPriceOffsetValue, c_,
                AppResources.ViewIds.LimitOffsetDropDown, AppResources.ViewIds.LimitOffsetEditor, AppResources.ViewIds.LimitOffsetMinus, AppResources.ViewIds.LimitOffsetPlus);
        orderParams = aa_;
    }

    @Override
    public FieldTag getEmptyValue() {
        // Tag used when the row has no value.
        return OrderPage.lmtOffsetParam;
    }

    @Override
    public void bindModel(Object data_) {
        OrderDisplay displayAttr = (OrderDisplay) data_;
        setRawValue(displayAttr.getDisplayName());
    }

    @Override
    public void updateVisibility() {
        setVisible(orderParams.isSideChangeType());
    }

    @Override
    protected boolean isEmptyAllowed() {
        return orderParams.isSideChangeType();
    }

    @Override
    protected boolean shouldHideStepButtons() {
        return true;
    }

    @Override
    public String toString() {
        return "limitPriceOffset[OrderParamItemPrice]";
    }

    @Override
    protected PriceRule getPriceRule() {
        // A fresh copy is made on every call and never cached, so changes to the inherited rule
        // show up at once.
        PriceRule formatter_ = PriceRule.copyOf(super.getPriceRule());
        formatter_.setInverse(true);
        return formatter_;
    }

    @Override
    protected boolean isPriceRequired() {
        return false;
    }
}
