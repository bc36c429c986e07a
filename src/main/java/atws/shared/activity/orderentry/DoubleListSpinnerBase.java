/*
 * Abstract spinner row over a list of doubles with tick step buttons. Subclasses supply applyData
 * to pull their own field from the bound order, and binding just forwards the model to that
 * method.
 */
package atws.shared.activity.orderentry;

import android.view.View;

import java.util.ArrayList;

public abstract class DoubleListSpinnerBase extends AbstractValueEditor {

    public DoubleListSpinnerBase(OrderPage parent, DialogActivityContract dialogFactory,
                                 ArrayList<Double> values, View rootView,
                                 int spinnerId, int labelId, FieldRow.Listener listener, int customSpinnerId,
                                 int valueMinusTickViewId, int buttonMinusTickViewId, int valuePlusTickViewId, int buttonPlusTickViewId, int tickValueViewId) {
        super(parent, dialogFactory, values, rootView, spinnerId, labelId, listener, customSpinnerId, valueMinusTickViewId, buttonMinusTickViewId, valuePlusTickViewId, buttonPlusTickViewId, tickValueViewId);
    }

    /**
     * Takes the row's own field from the order data.
     */
    @Override
    public abstract void applyData(Object data);

    @Override
    public void bindModel(Object model) {
        applyData(model);
    }

    @Override
    public boolean isComplete() {
        // Reports incomplete whatever value is entered.
        return false;
    }
}
