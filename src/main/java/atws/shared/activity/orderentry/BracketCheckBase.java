/*
 * Base for rows that appear only when an order can carry attached bracket legs and the row's own
 * value is not shown. bindModel derives a checked flag from the order-type source, and bonds and
 * bills never qualify. A single-item source uses the order's attached types combined with a mask
 * that is static, and so shared by every instance. Otherwise the available limit and stop types
 * are mapped to bracket legs.
 */
package atws.shared.activity.orderentry;

import android.app.Activity;
import android.view.View;

import app.order.OrderDisplay;
import app.order.OrderType;
import app.order.OrderTypeSpec;
import contract.SecType;

public class BracketCheckBase<T> extends ViewBackedSelector<T> {

    private static int flagsMask;
    private final DropDownParamItem<OrderTypeSpec> flagSource;
    private boolean checked;

    public static boolean toggle(BracketLeg flag) {
        // XOR flips one leg. With the mask at 0, toggling STOP_LOSS gives 2 and returns true;
        // toggling it again gives 0 and returns false.
        flagsMask ^= flag.flag;
        return flag.isSetIn(flagsMask);
    }

    public BracketCheckBase(View rootView, Activity activity, DropDownParamItem<OrderTypeSpec> flagSource) {
        this(rootView, activity, FieldRow.Listener.NO_OP, flagSource);
    }

    public BracketCheckBase(View rootView, Activity activity, FieldRow.Listener listener, DropDownParamItem<OrderTypeSpec> flagSource) {
        super(rootView, activity, listener);
        this.flagSource = flagSource;
    }

    /**
     * Whether the check may be bound with no value; same as allowsEmpty.
     */
    public boolean isEmptyAllowed() {
        return allowsEmpty();
    }

    protected boolean hasFlag(int flag) {
        return flag > 0;
    }

    @Override
    public void bindModel(Object dataView) {
        if (!SecType.isBondOrBill(flagSource.getSecType())) {
            if (flagSource.hasSingleItem()) {
                OrderDisplay display = (OrderDisplay) dataView;
                Integer attachOrderTypes = display.getAttachOrderTypes();
                // The order's attached types, when present, are OR-ed into the mask, so any
                // positive value marks it checked.
                checked = hasFlag(attachOrderTypes == null ? flagsMask : attachOrderTypes | flagsMask);
            } else {
                // Example: items LIMIT and STOP give 0x1 | 0x2 = 3, so the check is set; with
                // neither type, flags stay 0 and the check is cleared.
                int flags = 0;
                for (OrderTypeSpec spec : flagSource.getItems()) {
                    if (spec.getOrderType() == OrderType.LIMIT) {
                        flags |= BracketLeg.PROFIT_TAKER.flag;
                    } else if (spec.getOrderType() == OrderType.STOP) {
                        flags |= BracketLeg.STOP_LOSS.flag;
                    }
                }
                checked = hasFlag(flags);
            }
        } else {
            checked = false;
        }
        // Visibility is recomputed after every bind because it depends on the flag just set.
        updateVisibility();
    }

    @Override
    public void updateVisibility() {
        setVisible(checked && !isValueShown());
    }

    public enum BracketLeg {
        PROFIT_TAKER(0x1),
        STOP_LOSS(0x2);

        public final int flag;
        BracketLeg(int flag) {
            this.flag = flag;
        }

        public boolean isSetIn(int set) {
            // Tests this leg's bit in the given set; comparing with zero works because both flags
            // are single positive bits.
            return (flag & set) > 0;
        }
    }
}
