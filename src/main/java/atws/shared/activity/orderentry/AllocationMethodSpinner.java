/*
 * Drop-down row for an order's allocation method, shown only while the order page reports a group
 * order. Typed text becomes an AllocationMethod by label. A bound order supplies an action that is
 * either the method itself or text whose first character is the method's code.
 */
package atws.shared.activity.orderentry;

import android.view.View;

import app.LogUtils;
import app.allocation.AllocationMethod;
import app.order.OrderDisplay;
import atws.shared.AppResources;

import java.util.List;

public class AllocationMethodSpinner extends DropDownParamItem {
    private final OrderPage allocationController;

    public AllocationMethodSpinner(OrderPage allocationController, List<AllocationMethod> methods, View rootView,
            FieldRow.Listener listener) {
        super(allocationController.getHolderUi(), methods, rootView, AppResources.ViewIds.SpinnerAllocationMethod, AppResources.ViewIds.TextViewAllocationMethodValue,
                AppResources.ViewIds.SpinnerAllocationMethodLabel, listener);
        this.allocationController = allocationController;
    }

    @Override
    protected String formatValue(Object value) {
        return allocationName((AllocationMethod) value);
    }

    protected String allocationName(AllocationMethod method) {
        return method == null ? null : method.getLabel();
    }

    @Override
    protected Object parseValue(String str) {
        // Empty or null text gives no method; otherwise the method is looked up by label.
        return warnUnsupported(str);
    }

    @Override
    protected Object parseItem(String str) {
        return defaultAllocation(str);
    }

    protected AllocationMethod warnUnsupported(String code) {
        return LogUtils.isEmpty((CharSequence) code) ? null : AllocationMethod.fromLabel(code);
    }

    @Override
    public void updateVisibility() {
        setVisible(allocationController.hasGroupOrder());
    }

    @Override
    public void bindModel(Object o) {
        OrderDisplay order = (OrderDisplay) o;
        Object action = order.getAction();
        boolean value = action instanceof AllocationMethod;
        if (value) {
            applyValue((AllocationMethod) action);
        } else {
            // Only the first character of the action's text is passed to fromCode. A null action
            // leaves the current value as it is.
            if (action != null) {
                String code = action.toString();
                AllocationMethod m = AllocationMethod.fromCode(code.charAt(0));
                applyValue(m);
            }
        }
    }

    /**
     * Every item string maps to AllocationMethod.INVALID, whatever its text.
     */
    protected AllocationMethod defaultAllocation(String str) {
        return AllocationMethod.INVALID;
    }
}
