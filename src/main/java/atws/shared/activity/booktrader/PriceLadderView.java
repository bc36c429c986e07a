/*
 * Builds a vertical ladder of ROW_COUNT clickable prices around the last price, one minimum
 * movement apart, highest at the top, and tracks one selected row. The constructor inflates each
 * row into the container, marks a row whose label equals the selected value, aligns the scroll
 * view toward it and sets the ladder's minimum height to three rows. Clicking an unselected row
 * moves the selection there and reports its text to the listener; getSelectedPrice parses the
 * selected label back into a number.
 */
package atws.shared.activity.booktrader;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.LogUtils;

import atws.shared.AppResources;
import atws.shared.app2.ComponentLocator;
import atws.shared.ui.component.CenterScrollView;
import atws.shared.util.ViewUtils;

import pricing.PriceRule;

import java.util.LinkedList;
import java.util.List;

public class PriceLadderView {

    /**
     * 9 rows on tablet layouts, otherwise 7 in landscape and 5 in portrait; the value is fixed
     * once, when the class is initialised.
     */
    public static final int ROW_COUNT = ViewUtils.isTablet(ComponentLocator.getAppSettings().getLayoutMode()) ? 9 : ViewUtils.isLandscape() ? 7 : 5;

    private final CenterScrollView scrollView;
    private final PriceRule priceProvider;
    private final List<PriceRow> rows = new LinkedList<>();
    private SelectionListener listener;

    public void setListener(SelectionListener listener) {
        this.listener = listener;
    }

    /**
     * Clicking the row that is already selected does nothing; otherwise every selected row is
     * cleared first, so only the clicked row stays highlighted.
     */
    private final View.OnClickListener rowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PriceRow row = (PriceRow) v.getTag();

            if (!row.isSelected()) {
                for (PriceRow r : rows) {
                    if (r.isSelected()) {
                        r.setSelected(false);
                    }
                }
                row.setSelected(true);
                if (listener != null) {
                    listener.onPriceSelected(row.getPriceText().getText());
                }
            }
        }
    };

    public interface SelectionListener {
        void onPriceSelected(CharSequence priceText);
    }

    public PriceLadderView(Activity activity, LayoutInflater inflater, PriceRule priceProvider, String lastPriceAsString, String selectedValue, double minimumMovement, int highlightColor) {
        this(activity.getWindow().getDecorView(), inflater, priceProvider, lastPriceAsString, selectedValue, minimumMovement, highlightColor);
    }

    public PriceLadderView(View root, LayoutInflater inflater, PriceRule priceProvider, String lastPriceAsString, String selectedValue, double minimumMovement, int highlightColor) {
        ViewGroup container = (ViewGroup) root.findViewById(AppResources.ViewIds.price_list_container);
        scrollView = (CenterScrollView) root.findViewById(AppResources.ViewIds.price_list);
        this.priceProvider = priceProvider;

        // The parsed last price is read as its value and used as the ladder centre.
        double lastPrice = priceProvider.parse(lastPriceAsString) != null ? priceProvider.parse(lastPriceAsString).getValue() : 0.0;

        // Middle row: ROW_COUNT / 2 is already integer division, so 5 rows give 2, 7 give 3 and 9
        // give 4.
        int index = (int) Math.floor(ROW_COUNT / 2);
        double price = lastPrice;
        // Example with 5 rows, last price 10.00 and movement 0.25: the start is 10.00 - 2 x 0.25 =
        // 9.50 and the top is 9.50 + 4 x 0.25 = 10.50, so rows read 10.50 down to 9.50 with the
        // last price in the middle. Near zero the start is clamped to 0, so the ladder runs up
        // from 0 and the last price sits below the middle.
        price -= index * minimumMovement;
        if (price < 0.0) {
            price = 0.0;
        }
        price += (ROW_COUNT - 1) * minimumMovement;

        int selected = -1;
        View last = null;
        // No row below zero is built, so the ladder can hold fewer than ROW_COUNT rows.
        for (int i = 0; i < ROW_COUNT; i++, price -= minimumMovement) {
            if (price < 0.0) {
                break;
            }

            last = inflater.inflate(AppResources.LayoutIds.booktrader_price_list_item, null);

            String priceLabel = priceProvider.toPrice(price).toString();
            // The selected value is compared with the formatted label as text, so it matches only
            // when formatting gives the same string; if several rows match, the last one sets the
            // alignment.
            boolean isSelected = LogUtils.equalsIgnoreEmpty(selectedValue, priceLabel);
            PriceRow holder = new PriceRow(last, priceLabel, isSelected, highlightColor);
            holder.getPriceText().setOnClickListener(rowClickListener);
            rows.add(holder);
            container.addView(last);

            if (isSelected) {
                selected = i;
            }
        }

        // Alignment follows where the selected row sits relative to the middle: CENTER when equal,
        // BOTTOM for a later (lower-priced) row, TOP for an earlier one.
        if (selected != -1) {
            CenterScrollView.ScrollAlignment alignment =
                    selected == index ?
                            CenterScrollView.ScrollAlignment.CENTER :
                            (selected > index) ? CenterScrollView.ScrollAlignment.BOTTOM :
                                    CenterScrollView.ScrollAlignment.TOP;
            scrollView.setAlignment(alignment);
        }

        View priceLadder = root.findViewById(AppResources.ViewIds.price_ladder);
        // The last inflated row is measured without constraints to get a row height, and the
        // ladder's minimum becomes three such heights; this is skipped when no row was built or
        // there is no ladder view.
        if (priceLadder != null && last != null) {
            last.measure(View.MeasureSpec.makeMeasureSpec(1, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(1, View.MeasureSpec.UNSPECIFIED));
            priceLadder.setMinimumHeight(last.getMeasuredHeight() * 3);
        }
    }

    /**
     * Returns 0 when no row is selected; otherwise the label is parsed with the same price rule
     * that formatted it.
     */
    public double getSelectedPrice() {
        double price = 0.;
        for (PriceRow row : rows) {
            if (row.isSelected()) {
                price = priceProvider.parse(row.getPriceText().getText().toString()).getValue();
                break;
            }
        }
        return price;
    }

    /**
     * Holds one row's text view and selection flag; the text view's tag points back here so the
     * click listener can find the row.
     */
    private static class PriceRow {
        private boolean selected;
        private final TextView priceText;
        private int primaryTextColor;
        private int secondaryTextColor;

        public boolean isSelected() {
            return selected;
        }

        public TextView getPriceText() {
            return priceText;
        }

        private int highlightColor;

        PriceRow(View view, CharSequence priceText, boolean selected, int highlightColor) {
            this.priceText = ViewUtils.findView(view, AppResources.ViewIds.price_text);
            this.priceText.setText(priceText);
            this.highlightColor = highlightColor;
            primaryTextColor = ViewUtils.getColor(view.getContext(), AppResources.ColorIds.primary_text);
            secondaryTextColor = ViewUtils.getColor(view.getContext(), AppResources.ColorIds.secondary_text);
            setSelected(selected);
            this.priceText.setTag(this);
        }

        /**
         * Selected rows get the highlight colour and primary text colour, others the selector
         * background and secondary text colour.
         */
        void setSelected(boolean selected) {
            this.selected = selected;
            if (selected) {
                this.priceText.setBackgroundColor(highlightColor);
            } else {
                priceText.setBackgroundResource(AppResources.DrawableRes.selector_booktrader_order_price_light);
            }
            this.priceText.setTextColor(selected ? primaryTextColor : secondaryTextColor);
        }
    }
}
