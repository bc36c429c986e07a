/*
 * Shows a drop-down wheel for choosing a price, with the wheel counting whole ticks instead of
 * prices. showPriceDialog converts the limit price into a tick count and builds an anonymous
 * subclass that binds a PriceWheelDropDown over the order field. It then shows the dialog after a
 * short delay. When a value is confirmed, toPriceValue turns the tick count back into a price and
 * writes it into the EditableParamItem. Refresh calls are forwarded to the wheel when the wheel
 * supports them.
 */
package atws.shared.activity.wheeleditor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import atws.shared.AppResources;
import atws.shared.activity.orderentry.CharValueHolder;
import atws.shared.activity.orderentry.EditableParamItem;
import atws.shared.ui.component.PriceWheelDropDown;
import atws.shared.ui.component.WheelPanel;
import atws.shared.util.Refreshable;

import pricing.MarketRecord;
import pricing.Price;
import pricing.PriceRule;

public class PriceWheelDialog extends WheelDropDownDialog implements Refreshable {
    /**
     * This flag is static, so every instance shares it. showPriceDialog sets it before
     * constructing the dialog, because the constructor chain reaches getAvailableHeight through
     * applyCurveValue.
     */
    private static boolean extendedRows;

    public PriceWheelDialog(final Activity activity, final Intent intent, final ValueSetListener valueSetListener, final ViewGroup container, final View anchor) {
        super(activity, intent, valueSetListener, container, anchor);
    }

    @Override
    protected ViewGroup createContentView(Context activity) {
        return (ViewGroup) LayoutInflater.from(activity).inflate(AppResources.LayoutIds.wheel_for_price_drop_down_new, null);
    }

    @Override
    protected int getItemGapResId() {
        return AppResources.DimenRes.order_entry_drop_down_item_top_bottom_gap_for_price;
    }

    @Override
    protected int getAvailableHeight() {
        int ret = super.getAvailableHeight();
        if (((PriceWheelDropDown) getWheelView()).hasPriceText()) {
            int h = getItemHeight();
            // When price text is shown, three item heights are reserved, or four in extended mode.
            // For example, with a 78 px item, 312 px come off the height in extended mode.
            ret -= h * (extendedRows ? 4 : 3);
        }
        return ret;
    }

    public static Dialog showPriceDialog(Activity activity, final PriceRule settings, Price limitPrice, final Price tick, final EditableParamItem<Double> item,
                                         final MarketRecord mktDataRec, ViewGroup container, View anchor, boolean allowEmpty,
                                         CharValueHolder validPriceInputHolder, boolean clickMode) {
        final Intent i = new Intent();
        // Extended mode covers an empty choice or a picker-only item. Both of these need the extra
        // reserved row.
        extendedRows = allowEmpty || item.isPickerOnly();
        final double tickValue = tick.getValue();
        final double priceValue = limitPrice.getValue();
        // The price is stored as a tick count with step 1. For example, 101.25 / 0.05 rounds to
        // 2025. An unset price becomes Integer.MAX_VALUE, which toPriceValue maps back to
        // UNSET_VALUE.
        i.putExtra("atws.activity.wheeleditor.intwheelcurvalue", new IntWheelValue(null, null, (int) Math.round(PriceRule.isUnset(priceValue) ? 2.147483647E09 : priceValue / tickValue), 1));
        PriceWheelDialog dialog = new PriceWheelDialog(activity, i, new ValueSetListener() {
            @Override
            public void onValueSet(final DialogInterface dialog, final Integer value) {
                dialog.dismiss();
                item.setValue(toPriceValue(value, tickValue, settings));
            }
        }, container, anchor) {
            @Override
            protected void bindWheelEditor(ViewGroup container) {
                setWheel(new PriceWheelDropDown(container, tickValue, settings, mktDataRec, allowEmpty, validPriceInputHolder, item, clickMode));
            }
        };
        final Window window = activity.getWindow();
        final Dialog finalDialog = dialog;
        // The dialog is returned before it is visible; show() runs 110 ms later on the activity's
        // decor view.
        window.getDecorView().postDelayed(new Runnable() {
            @Override
            public void run() {
                finalDialog.show();
            }
        }, 110L);
        return dialog;
    }

    private static Double toPriceValue(final Integer value, final Double tickValue, final PriceRule settings) {
        Double ret;
        // Integer.MIN_VALUE stands for the "none" choice and needs no price rule. Any other count
        // is multiplied by the tick size, for example 2025 × 0.05 = 101.25. The result is passed
        // through settings.toPriceOrNull, and null is returned when the rule gives no price.
        if (value == Integer.MIN_VALUE) {
            ret = PriceRule.NONE_VALUE;
        } else {
            final Double priceValue = (value == Integer.MAX_VALUE) ? PriceRule.UNSET_VALUE : Double.valueOf(value * tickValue);
            final Price finlimitPrice = settings.toPriceOrNull(priceValue);
            ret = finlimitPrice != null ? finlimitPrice.getValue() : null;
        }
        return ret;
    }

    @Override
    public void onRefresh() {
        WheelPanel<Integer> wheelPanel = getWheelView();
        if (wheelPanel instanceof Refreshable) {
            ((Refreshable) wheelPanel).onRefresh();
        }
    }
}
