/*
 * Shows a Close Balance button for a cash currency row and opens a bottom sheet for closing that
 * currency when the button is pressed. bind reads the currency code and amount from the row's
 * position. It then hides the button, shows it enabled, or shows it disabled with a warning,
 * depending on the base currency and on whether CurrencyDataManager reports the currency as
 * directly tradable. currentCurrency is shared between bind and the button's click listener, so a
 * click acts on the currency from the latest bind.
 */
package atws.activity.partitions;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.LogUtils;
import app.market.Order;
import app.rows.Row;
import app.session.ServerRecord;

import atws.activity.fxconversion.CloseCurrencyBottomSheetFragment;
import atws.app.R;
import atws.shared.app2.ActivityTracker;
import atws.shared.currencies.CurrencyDataManager;
import atws.shared.lang.ResourceLookup;
import atws.shared.ui.table.CellHolder;
import atws.shared.ui.table.ExpanderCell;
import atws.shared.ui.table.column.BaseColumn;
import atws.shared.util.ViewUtils;

/**
 * View holder to display Close Balance button.
 */
public class CloseBalanceViewHolder extends CellHolder<Row<ExpanderCell,ServerRecord>,ExpanderCell,ServerRecord> {

    /**
     * Resolved once when the class loads and reused for every row.
     */
    private static final String closeLabel = ResourceLookup.getString(R.string.CLOSE_BALANCE);

    private final Button convertButton;
    private final Button closeBalanceButton;
    private final TextView cannotConvertWarning;
    /**
     * Set on each bind, including for the "BASE" row, and read by the close button's listener.
     */
    private String currentCurrency;

    public CloseBalanceViewHolder(final View itemView) {
        super(itemView);

        convertButton = (Button) itemView.findViewById(R.id.convert_button);
        convertButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        closeBalanceButton = (Button) itemView.findViewById(R.id.close_balance_button);
        closeBalanceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCloseCurrencySheet(currentCurrency);
            }
        });

        cannotConvertWarning = (TextView) itemView.findViewById(R.id.cannot_convert_directly_warning);
    }

    /**
     * Does nothing unless the activity tracked as current is a FragmentActivity; the currency
     * reaches the sheet as a string argument under the "atws.activity.close.currency.symbols" key.
     */
    private void showCloseCurrencySheet(final String symbols) {
        Activity f = ActivityTracker.getCurrentActivity();
        if(f instanceof FragmentActivity) {
            Bundle b = new Bundle();
            b.putString("atws.activity.close.currency.symbols", symbols);
            CloseCurrencyBottomSheetFragment closeCurrencySheet = new CloseCurrencyBottomSheetFragment();
            closeCurrencySheet.setArguments(b);
            closeCurrencySheet.show(((FragmentActivity)f).getSupportFragmentManager(), "closeCurrencyBottomSheet");
        }

    }


    @Override
    public void bind(Row<ExpanderCell,ServerRecord> row) {
        // The position's description text holds the currency code and its title holds the amount.
        // The "BASE" row hides both the button and the warning.
        Order order = BaseColumn.positionOf(row);
        currentCurrency = order.getDescriptionText();
        if (LogUtils.equalsSafe(currentCurrency,"BASE")) {
            closeBalanceButton.setVisibility(View.GONE);
            cannotConvertWarning.setVisibility(View.GONE);
            return;
        }
        String amount = order.getTitle();
        if (LogUtils.isNotEmpty((CharSequence) amount)) {
            // A currency equal to the base currency reported by CurrencyDataManager hides both
            // views, just as the "BASE" row does.
            if (LogUtils.equalsSafe(currentCurrency, CurrencyDataManager.INSTANCE.getBaseCurrency())) {
                closeBalanceButton.setVisibility(View.GONE);
                cannotConvertWarning.setVisibility(View.GONE);
            } else if (CurrencyDataManager.INSTANCE.canTradeDirectly(currentCurrency)) {
                showCloseBalance(closeLabel, amount, true);
                cannotConvertWarning.setVisibility(View.GONE);
            } else {
                showCloseBalance(closeLabel, amount, false);
                cannotConvertWarning.setText(ResourceLookup.getFormattedString(R.string.CANNOT_CONVERT_DIRECTLY_WARNING,currentCurrency,CurrencyDataManager.INSTANCE.getBaseCurrency()));
                cannotConvertWarning.setVisibility(View.VISIBLE);
            }
        } else {
            // With no amount, both the button and the warning are hidden.
            closeBalanceButton.setVisibility(View.GONE);
            cannotConvertWarning.setVisibility(View.GONE);
        }
    }

    private void showCloseBalance(String title, String amount, boolean tradable) {
        // Sets text, colour, enabled state and visibility together, so each bind fully overwrites
        // whatever an earlier row left on the recycled button.
        int color = pickColor(ViewUtils.isPositive(amount), tradable);
        closeBalanceButton.setText(title);
        closeBalanceButton.setTextColor(color);
        closeBalanceButton.setEnabled(tradable);
        closeBalanceButton.setVisibility(View.VISIBLE);
    }

    /**
     * Positive amounts use blue and others red; disabled buttons use the 25 variant of each colour
     * attribute instead of the 100 variant, giving four possible colours.
     */
    private int pickColor(boolean isPositive,boolean enabled) {
        final int colorBlue = enabled ? R.attr.buy_blue_100 : R.attr.buy_blue_25;
        final int colorRed = enabled ? R.attr.negative_red_100: R.attr.negative_red_25;
        return ViewUtils.getColorFor(getContext(), isPositive ? colorBlue : colorRed);
    }
}
