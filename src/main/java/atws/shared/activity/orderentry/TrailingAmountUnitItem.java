/*
 * Drop-down for the trailing unit, offering "amt" and "%" inside the same trailing holder as the
 * trailing amount. Units are plain strings, and parsing and formatting return them unchanged. It
 * appears only for stop-type orders, is disabled for bracket orders, and gives its drop-down host
 * its own hit rectangle.
 */
package atws.shared.activity.orderentry;

import android.app.Activity;
import android.graphics.Rect;

import app.order.OrderDisplay;

import atws.shared.AppResources.ViewIds;
import app.LogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TrailingAmountUnitItem  extends TextDropDownParamItem {
    /**
     * Each item copies these options into its own ArrayList, because the shared list is
     * fixed-size.
     */
    private static final List<String> unitOptions = Arrays.asList("amt", "%");
    /**
     * Takes its top, right and bottom from the inherited outerTouchRect but uses its own left edge
     * of -5; the host returns it from getAnchorRect2.
     */
    private static final Rect hitRect = new Rect( - 5, outerTouchRect.top, outerTouchRect.right, outerTouchRect.bottom );
    private final OrderPage owner4;

    protected int getRowIdRes() {
        return ViewIds.hidden_focus_requester_trail;
    }

    public TrailingAmountUnitItem(DialogActivityContract contract, final FieldRow.Listener callback2, OrderPage holder) {
        super(
                contract, new ArrayList<String>(unitOptions), 
                contract.findViewById(ViewIds.LinearLayoutTrailingHolder), 
                ViewIds.SpinnerTrailingUnit, ViewIds.TextViewTrailingUnitValue,
                ViewIds.SpinnerTrailingUnitLabel, callback2);
        owner4 = holder;
    }

    protected DropDownParamItem<String>.DropDownHost createHost( Activity activity) {
        return new DropDownHost( activity) {
            public Rect getAnchorRect2() {
                return hitRect;
            }
        }; 
    }

    public void updateVisibility() {
        setVisible(owner4.isStopTypeOrder());
    }

    protected Object parseValue(String text) {
        return parseText(text);
    }

    /**
     * Formatting passes through warnUnsupported, which returns the unit unchanged unless a
     * subclass overrides it.
     */
    protected String formatValue(Object obj) {
        return warnUnsupported( (String)obj);
    }

    protected String warnUnsupported(String unit) {
        return unit;
    }

    public void bindModel(Object model) {
        // Example: a null or empty unit applies "amt" while the label shows ""; a unit of "%" is
        // both applied and shown as "%".
        final Object val2 = ((OrderDisplay) model).getTrailingUnit();
        String textValue = "";
        if (val2 != null)
            textValue = val2.toString();

        // an empty unit selects "amt" while the label keeps the raw text
        applyValue( LogUtils.isNotEmpty(textValue) ? textValue : "amt" );
        getValueView().setText(textValue);
        setEnabledState(!owner4.isBracketOrder());
    }

    public String toString() {
        return "TrailingAmountUnit[OrderParamItemDropDown]";
    }

    protected String parseText(String text) {
        return text;
    }
}
