package atws.activity.converter;

import android.content.Context;
import android.text.InputType;

import atws.shared.ui.editor.LayoutInflatingAdapter;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Suggested amounts for the converter: multiples of the start amount up to the balance, largest
 * first as the spinner editor expects (item 0 is the upper bound). With a balance below the start
 * amount only the start amount is offered.
 */
public class CurrencyAmountAdapter extends LayoutInflatingAdapter {
    private static final int MAX_ITEMS = 20;

    private final List<Double> amounts = new ArrayList<Double>();
    private final DecimalFormat format = new DecimalFormat("0", new DecimalFormatSymbols(Locale.ENGLISH));

    public CurrencyAmountAdapter(Context context, double startAmount, double balance) {
        super(context, atws.shared.AppResources.LayoutIds.support_simple_spinner_dropdown_item);
        format.setMaximumFractionDigits(2);
        // The step doubles the amount once the list would pass MAX_ITEMS, so a large balance
        // still gives a short list.
        double step = startAmount;
        while (balance / step > MAX_ITEMS) {
            step *= 2;
        }
        for (double amount = step; amount <= balance; amount += step) {
            amounts.add(0, amount);
        }
        if (amounts.isEmpty() || amounts.get(amounts.size() - 1) != startAmount) {
            amounts.add(startAmount);
        }
    }

    @Override
    public int getCount() {
        return amounts.size();
    }

    @Override
    public Object getItem(int position) {
        return amounts.get(position);
    }

    @Override
    public String getItemText(int position) {
        return format.format(amounts.get(position));
    }

    @Override
    public int getInputType() {
        return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
    }

    /**
     * @return the position of the amount typed, or -1 when it is not a number. An amount the list
     * lacks (typed, or converted from the other currency) is put into it in order, so any amount
     * can be chosen.
     */
    @Override
    public int findPosition(CharSequence text) {
        try {
            double value = Double.parseDouble(text.toString());
            int position = 0;
            while (position < amounts.size() && amounts.get(position) - value >= 0.005) {
                position++;
            }
            if (position == amounts.size() || Math.abs(amounts.get(position) - value) >= 0.005) {
                amounts.add(position, value);
                notifyDataSetChanged();
            }
            return position;
        } catch (NumberFormatException e) {
            // not a number: no position
            return -1;
        }
    }
}
