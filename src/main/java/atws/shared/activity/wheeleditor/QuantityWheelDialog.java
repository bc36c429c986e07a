/*
 * Shows a drop-down wheel for editing a position quantity. It binds a PositionWheel into its own
 * layout and gives up one item height of screen space. setQuantity passes a quantity string to the
 * wheel.
 */
package atws.shared.activity.wheeleditor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import atws.shared.AppResources;
import atws.shared.ui.component.PositionWheel;

public class QuantityWheelDialog extends DecimalWheelDialog {
    public QuantityWheelDialog(final Activity activity, final Intent intent, final ValueSetListener valueSetListener, final ViewGroup container, final View anchor) {
        super(activity, intent, valueSetListener, container, anchor);
    }

    @Override
    protected ViewGroup createContentView(Context activity) {
        return (ViewGroup) LayoutInflater.from(activity).inflate(AppResources.LayoutIds.wheel_for_quantity_drop_down_new, null);
    }

    @Override
    protected int getAvailableHeight() {
        // One item height is subtracted, so the visible row count computed from this height drops
        // by one.
        return super.getAvailableHeight() - getItemHeight();
    }

    @Override
    protected void bindWheelEditor(ViewGroup container) {
        setWheel(new PositionWheel(container));
    }

    public void setQuantity(final String quantity) {
        ((PositionWheel) getWheelView()).setPosition(quantity);
    }
}
