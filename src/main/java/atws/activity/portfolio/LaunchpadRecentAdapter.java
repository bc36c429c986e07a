/*
 * RecyclerView adapter that shows market records as rows with a trend arrow, a symbol labelled
 * with its security type, a last price and a change percent. Selection behaviour comes from
 * SelectableAdapter. This class maps positions to records by index in the list it was given, and
 * maps records back to positions with indexOf. The list is held by reference and not copied, so
 * outside changes appear only after a notify; onItemChanged redraws the row of one record. Each
 * view holder resolves its colours once in its constructor and reuses them on every bind.
 */
package atws.activity.portfolio;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.LogUtils;

import atws.app.R;
import atws.shared.lang.ResourceLookup;
import atws.shared.ui.SelectableAdapter;
import atws.shared.ui.component.TriangleDrawable;
import atws.shared.util.ViewUtils;

import java.util.List;

import pricing.MarketRecord;

public class LaunchpadRecentAdapter extends SelectableAdapter<LaunchpadRecentAdapter.RecentItemViewHolder, MarketRecord> {

    private final Context context;
    /**
     * Positions are indexes into this list, and the adapter itself never adds or removes entries.
     */
    private final List<MarketRecord> items;
    private final LayoutInflater inflater;

    public LaunchpadRecentAdapter(List<MarketRecord> items, Context context) {
        this.context = context;
        this.items = items;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public RecentItemViewHolder createRecentItemHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row to the parent itself.
        final View recentRow = inflater.inflate(R.layout.trade_launchpad_recent_item, parent, false);
        return new RecentItemViewHolder(recentRow, this);
    }

    public void bindRecentItem(RecentItemViewHolder vh, int position) {
        // The base class binds the selection state first; the row data is bound after it.
        super.onBindViewHolder(vh, position);

        final MarketRecord item = items.get(position);
        vh.bind(item);
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside the list.
     */
    protected MarketRecord selectPosition(int position) {
        return items.get(position);
    }

    @Override
    protected int findPosition(MarketRecord item) {
        return positionOf(item);
    }

    /**
     * Uses equals and returns the first match. A record that is not in the list gives -1.
     */
    protected int positionOf(MarketRecord item) {
        return items.indexOf(item);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    protected MarketRecord getItemAt(int index) {
        return selectPosition(index);
    }

    /**
     * Binding goes through bindRecentItem, so the selection state from the base class is always
     * applied before the row data.
     */
    @Override
    public void onBindViewHolder(RecentItemViewHolder holder, int position) {
        bindRecentItem(holder, position);
    }

    @Override
    public RecentItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createRecentItemHolder(parent, viewType);
    }

    public void onItemChanged(MarketRecord item) {
        // Redraws only the row at the record's first index in the list.
        notifyItemChanged(positionOf(item));
    }

    /**
     * An inner, non-static class, so the holder reads the adapter's context when it resolves theme
     * colours.
     */
    class RecentItemViewHolder extends SelectableAdapter.SelectableViewHolder {

        private final View arrowView;
        private final TextView symbolView;
        private final TextView lastPriceView;
        private final TextView changeView;

        private final TriangleDrawable arrowDrawable;

        private final int positiveColor;
        private final int negativeColor;
        private final int transparentColor;
        private final int defaultTextColor;

        public RecentItemViewHolder(View view, SelectableAdapter adapter) {
            super(view, adapter);
            arrowView = view.findViewById(R.id.arrow);
            arrowDrawable = new TriangleDrawable();
            arrowView.setBackground(arrowDrawable);
            // The arrow starts hidden; bind shows it only when the change percent has text.
            arrowView.setVisibility(View.INVISIBLE);
            symbolView = (TextView) view.findViewById(R.id.symbol);
            lastPriceView = (TextView) view.findViewById(R.id.last_price);
            changeView = (TextView) view.findViewById(R.id.change);
            positiveColor = ViewUtils.themeColor(context, R.attr.positive_green_100);
            negativeColor = ViewUtils.themeColor(context, R.attr.negative_red_100);
            transparentColor = ResourceLookup.getColor(R.color.transparent_black);
            // Captured from the inflated layout before any bind recolours the view, so rows
            // without a price can be restored to the layout's own colour.
            defaultTextColor = lastPriceView.getTextColors().getDefaultColor();
        }

        public void bind(MarketRecord item) {
            // Any value that isViewUtils.isNegative does not flag, blank text included, takes the
            // green north arrow; the arrow stays hidden when there is no text.
            boolean negative = ViewUtils.isNegative(item.getChangePercent());
            ViewUtils.setVisible(arrowView, LogUtils.hasText((CharSequence) item.getChangePercent()));

            if (!negative) {
                arrowDrawable.setColor(positiveColor);
                arrowDrawable.setDirection(TriangleDrawable.Direction.NORTH);
            } else {
                arrowDrawable.setColor(negativeColor);
                arrowDrawable.setDirection(TriangleDrawable.Direction.SOUTH);
            }

            // Forces the drawable to redraw, because the colour and direction were changed on a
            // drawable that is already attached.
            arrowDrawable.invalidateSelf();

            // With no contract the prefix is empty, so the label becomes " " followed by the
            // symbol label. With display name X and label Y the text is "X Y", and X is the part
            // passed to createSpannable with a scale of 0.5.
            final String secType = item.getContract() != null ? item.getContract().getDisplayName() : "";
            SpannableString symbolText = ViewUtils.createSpannable(secType + " " + item.getSymbolLabel(), secType, symbolView.getContext(), .5f);
            symbolView.setText(symbolText);

            final int rowColor = ViewUtils.resolveRowColor(item, item.getSymbolLabel(), false);
            // A single background colour is derived from the row colour and is shared by the price
            // and change views.
            final int lastPriceBackgroundColor = ViewUtils.blendColor(rowColor, transparentColor, true, context);

            String lastPrice = item.getLastPrice();
            // With a null last price the price view is cleared so a recycled holder shows no old
            // value.
            if (lastPrice != null) {
                bindLastPrice(lastPrice, item, rowColor, lastPriceBackgroundColor);
            } else {
                lastPriceView.setText(null);
                lastPriceView.setBackgroundColor(lastPriceBackgroundColor);
                lastPriceView.setTextColor(defaultTextColor);
            }

            changeView.setText(item.getChangePercent());
            // The change colour depends on both the trend and the change text, separately from the
            // arrow colour.
            changeView.setTextColor(ViewUtils.colorForTrend(item.getTrend(), item.getChangePercent(), context));
            changeView.setBackgroundColor(lastPriceBackgroundColor);
        }

        private void bindLastPrice(String lastPrice, MarketRecord item, int rowColor, int backgroundColor) {
            // The price text colour is blended from the row colour and the layout's default text
            // colour.
            final int lastPriceColor = ViewUtils.blendTextColor(rowColor, defaultTextColor, true, context);

            // The provider code is applied twice: first to build the text around the price, then
            // to decorate that result.
            CharSequence text = ViewUtils.buildProviderText(item.getProviderCode(), lastPrice);
            text = ViewUtils.decorateLabel(text, item.getProviderCode());
            lastPriceView.setText(text);
            lastPriceView.setBackgroundColor(backgroundColor);
            lastPriceView.setTextColor(lastPriceColor);
        }
    }
}
