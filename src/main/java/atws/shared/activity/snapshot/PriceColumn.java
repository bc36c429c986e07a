/*
 * Holds one bid or ask column's text views: a size, a price split into big, small and pip parts, a
 * label, and optional cross views. setPrices splits a new price with NameSplitter, skipping the
 * work when the value is unchanged. setColor recolors the column and label only when the color
 * changes.
 */
package atws.shared.activity.snapshot;

import android.view.View;
import android.widget.TextView;

import app.LogUtils;

import atws.shared.AppResources;
import atws.shared.ui.table.TextColorProvider;
import atws.shared.util.NameSplitter;
import atws.shared.util.ViewUtils;

public class PriceColumn {

    private final TextView sizeText;
    private final TextView priceBig;
    private final TextView priceSmall;
    private final TextView pricePip;

    private final TextView label;

    private final TextView askCross;

    private final TextView bidCross;


    /**
     * Last value passed to setPrices, compared in place of the displayed text so an unchanged
     * price is not split again.
     */
    private String lastPriceKey;
    private int color;
    /**
     * Captured lazily from the big price view on the first color change; zero means not yet
     * captured.
     */
    private int defaultColor;
    /**
     * The label's own color, captured lazily so it can be restored whenever the column is not in
     * the halted color.
     */
    private int haltedColor;


    PriceColumn(View container, int sizeId, int bigId, int smallId, int pipId, int labelId) {
        sizeText = ViewUtils.findTextView(container, sizeId);
        priceBig = ViewUtils.findTextView(container, bigId);
        priceSmall = ViewUtils.findTextView(container, smallId);
        pricePip = ViewUtils.findTextView(container, pipId);
        label = ViewUtils.findTextView(container, labelId);
        askCross = ViewUtils.findTextView(container, AppResources.ViewIds.ask_size_cross);
        bidCross = ViewUtils.findTextView(container, AppResources.ViewIds.bid_size_cross);

        // Cleared at construction so no placeholder text shows before the first update.
        sizeText.setText("");
        priceBig.setText("");
        priceSmall.setText("");
        pricePip.setText("");
    }

    void setSize(String size) {
        if (!LogUtils.isSameText(size, sizeText.getText().toString())) {
            sizeText.setText(size);
        }
    }

    void setPrices(String value, TextColorProvider colorProvider) {
        if (!LogUtils.isSameText(value, lastPriceKey)) {
            // The splitter returns at least three parts, shown as big, small and pip.
            String[] results = NameSplitter.splitText(value, colorProvider);
            priceBig.setText(results[0]);
            priceSmall.setText(results[1]);
            pricePip.setText(results[2]);
        }
        lastPriceKey = value;
    }

    void setColor(int value) {
        if (value != color) {
            color = value;

            if (LogUtils.isZero(defaultColor)) {
                defaultColor = priceBig.getCurrentTextColor();
            }

            //If another color provided then use it otherwise show default
            int textColor = value != Integer.MAX_VALUE ? value : defaultColor;

            priceBig.setTextColor(textColor);
            priceSmall.setTextColor(textColor);
            sizeText.setTextColor(textColor);
            // The cross views are optional in the layout, hence the null checks.
            if (askCross != null) {
                askCross.setTextColor(textColor);
            }
            if (bidCross != null) {
                bidCross.setTextColor(textColor);
            }

            if (LogUtils.isZero(haltedColor)) {
                haltedColor = label.getCurrentTextColor();
            }
            int haltedFgColor = ViewUtils.resolveColor(label.getContext(), AppResources.ColorIds.halted_fg);
            // The label takes the new color only when it equals the resolved halted foreground
            // color; any other color restores the label's captured original.
            label.setTextColor(value == haltedFgColor ? value : haltedColor);
        }
    }
}
