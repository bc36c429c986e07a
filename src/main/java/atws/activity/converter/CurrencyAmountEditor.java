/*
 * An amount spinner editor whose popup adds a balance row. When the currency has a positive
 * balance, setBalanceFromCurrency shows that row with the amount and code, and tapping it selects
 * the full balance and closes the popup. Otherwise the row is hidden.
 */
package atws.activity.converter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import atws.app.R;
import atws.shared.ui.editor.TwsSpinnerEditor;

public class CurrencyAmountEditor extends TwsSpinnerEditor {
    private final View balanceHolder;
    private final TextView balanceText;

    public CurrencyAmountEditor(Context context) {
        this(context, null);
    }

    public CurrencyAmountEditor(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.spinnerStyle);
    }

    public CurrencyAmountEditor(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle, R.layout.currencyamounteditor_popup, R.id.listView);
        // Both views are looked up once in the popup's content view, which the superclass builds
        // from the given layout.
        balanceHolder = getPopupWindow().getContentView().findViewById(R.id.balance_holder);
        balanceText = (TextView) getPopupWindow().getContentView().findViewById(R.id.balance);
    }

    /**
     * Each call replaces the row's click listener, so the row always reflects the last currency
     * passed in.
     */
    public void setBalanceFromCurrency(final Currency currency) {
        if (currency.hasBalance()) {
            balanceHolder.setVisibility(View.VISIBLE);
            balanceText.setText(currency.getBalance() + " " + currency.getCode());
            balanceHolder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The balance is passed as its Double.toString text, for example "1200.0" for
                    // a balance of 1200.0.
                    CurrencyAmountEditor.this.setSelection(Double.toString(currency.getBalance()));
                    getPopupWindow().dismiss();
                }
            });
        } else {
            balanceHolder.setVisibility(View.GONE);
        }
    }
}
