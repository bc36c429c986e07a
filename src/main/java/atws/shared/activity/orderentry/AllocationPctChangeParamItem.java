/*
 * An edit row for the allocation percent change of a group order. It is visible only when the
 * order page has a group order and the page's group account equals AllocationMethod.PctChange. It
 * reads its value from the display model's price value. It formats that value with its own price
 * rule, copied from the inherited one and set to inverse and enabled.
 */
package atws.shared.activity.orderentry;

import app.allocation.AllocationMethod;
import atws.shared.AppResources;
import app.order.OrderDisplay;
import app.order.OrderRulesResponse;
import pricing.PriceRule;

/**
 * Allocation percent change edit control
 */
public class AllocationPctChangeParamItem extends AbstractValueEditor {

    /**
     * Default rules, handed to the base once in the constructor. The setOrder override below
     * ignores its argument, so rules pushed to this row later never replace these.
     */
    private final OrderRulesResponse source = OrderRulesResponse.createDefault();
    private PriceRule formatter;
    private final OrderPage orderParams;

    public AllocationPctChangeParamItem(DialogActivityContract u_, Listener c_, OrderPage aa_) {
        super(aa_, u_, null, u_.findViewById(AppResources.ViewIds.order_entry_allocation_pct_change_holder), AppResources.ViewIds.EditAllocationPctChange, AppResources.ViewIds.TextViewAllocationPctChangeValue, c_,
                AppResources.ViewIds.AllocationPctChangeDropDown, AppResources.ViewIds.AllocationPctChangeEditor, AppResources.ViewIds.AllocationPctChangeMinus, AppResources.ViewIds.AllocationPctChangePlus);
        orderParams = aa_;
        // Calls the base directly because this class's own setOrder is empty. This is the only
        // path by which the default rules reach the base.
        super.setOrder(source);
    }

    /**
     * Incoming rules are dropped, so the row keeps the defaults from the constructor.
     */
    @Override
    void setOrder(OrderRulesResponse a_) {
    }

    @Override
    public void bindModel(Object data_) {
        OrderDisplay displayAttr = (OrderDisplay) data_;
        setRawValue(displayAttr.getPriceValue());
    }

    @Override
    public void updateVisibility() {
        setVisible(orderParams.hasGroupOrder() &&
                orderParams.getGroupAccount() == AllocationMethod.PctChange);
    }

    @Override
    public String toString() {
        return "OrderParamItemPctChange[double]";
    }

    @Override
    protected PriceRule getPriceRule() {
        // Built on the first call and then reused, so the inherited rule is read only once.
        if (formatter == null) {
            formatter = PriceRule.copyOf(super.getPriceRule());
            formatter.setInverse(true);
            formatter.setEnabled(true);
        }
        return formatter;
    }
}
