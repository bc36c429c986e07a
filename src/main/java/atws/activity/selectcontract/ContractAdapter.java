/*
 * Base RecyclerView adapter for one page of contract search results: it wraps a subclass's items
 * with a top spacer row and a navigation footer row. onCreateViewHolder and onBindViewHolder are
 * final and handle those two rows themselves. They pass only regular rows to createItemViewHolder
 * and bindItemViewHolder, with a zero-based item index. The labels set before binding decide which
 * footer buttons show, and button clicks go to the activity's selectPreviousPage or
 * selectNextPage.
 */
package atws.activity.selectcontract;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import atws.app.R;
import atws.shared.lang.ResourceLookup;
import atws.shared.util.ViewUtils;

import contract.ResponseBase;

import java.util.List;

/**
 * Base data adapter for implementing the query results list in the categories.
 */

public abstract class ContractAdapter<T extends ResponseBase> extends RecyclerView.Adapter {

    private List<T> items;
    /**
     * Titles of the neighbouring pages, shown on the footer buttons; a null title hides its button
     * in bindLabels.
     */
    private String prevLabel;
    private String nextLabel;

    private final LayoutInflater inflater;
    private final QueryContractActivity activity;

    protected List<T> getItems() {
        return items;
    }

    protected LayoutInflater getInflater() {
        return inflater;
    }

    protected QueryContractActivity getActivity() {
        return activity;
    }

    public void setPrevLabel(String label) {
        this.prevLabel = label;
    }

    public void setNextLabel(String label) {
        this.nextLabel = label;
    }

    /**
     * Does not notify the RecyclerView; the list is read later by getItemCount, getItemViewType
     * and by subclasses while binding.
     */
    public void setItems(List<T> items) {
        this.items = items;
    }

    ContractAdapter(QueryContractActivity activity) {
        this.activity = activity;
        this.inflater = LayoutInflater.from(activity);
    }

    @Override
    public int getItemCount() {
        // Adds two rows, the spacer and the footer. Example: 3 items give 5 rows, with position 0
        // the spacer, positions 1 to 3 the items and position 4 the footer. A null list shows
        // nothing at all, not even the footer.
        return items == null ? 0 : items.size() + 2;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    // 2 - top spacer, 1 - navigation footer, 0 - regular item
    @Override
    public int getItemViewType(int position) {
        // Needs items to be set whenever the count is non-zero. In the 3-item example, position 4
        // = 3 + 1 is the footer.
        if (position == 0) {
            return 2;
        } else if (position == items.size() + 1) {
            return 1;
        } else  {
            return 0;
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case 1: {
                View view = inflater.inflate(R.layout.query_contract_footer_item, parent, false);
                return new NavigationHolder(view);
            }
            case 2: {
                View view = new View(parent.getContext());
                view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ResourceLookup.getDimensionPixels(R.dimen.card_margin)));
                return new SpacerHolder(view);
            }
        }
        return createItemViewHolder(parent, viewType);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The spacer has nothing to bind. Other rows shift down by one so subclasses get a
        // zero-based index. The last row is the footer, which takes the labels stored by
        // setPrevLabel and setNextLabel.
        if (position == 0) return;

        if (position != getItemCount() - 1) {
            bindItemViewHolder(holder, position - 1);
        } else {
            ((NavigationHolder) holder).bindLabels(prevLabel, nextLabel);
        }
    }

    protected abstract RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType);

    protected abstract void bindItemViewHolder(RecyclerView.ViewHolder holder, int position);

    public class SpacerHolder extends RecyclerView.ViewHolder {

        public SpacerHolder(View itemView) {
            super(itemView);
        }
    }

    public class NavigationHolder extends RecyclerView.ViewHolder {

        private final Button prevButton;
        private final Button nextButton;

        public NavigationHolder(View itemView) {
            super(itemView);

            prevButton = (Button) itemView.findViewById(R.id.prev_button);
            nextButton = (Button) itemView.findViewById(R.id.next_button);

            // Calculate the arrow width and height based on the TextSize
            final float arrowWidth = nextButton.getTextSize();
            // The height is four fifths of the text size after truncation: a text size of 42.7 px
            // gives (int) 42 / 5 = 8, times 4, so 32 px high and 42 px wide.
            final int arrowHeight = (int) arrowWidth / 5 * 4;

            // Add the arrows to the text labels
            nextButton.setCompoundDrawables(null, null,
                    new ArrowDrawable(nextButton.getCurrentTextColor(), (int) arrowWidth, arrowHeight, true), null);
            final float prevArrowWidth = prevButton.getTextSize();
            final int prevArrowHeight = (int) prevArrowWidth / 5 * 4;
            // The unmirrored arrow points left and sits before the previous label; the mirrored
            // one above points right, after the next label.
            prevButton.setCompoundDrawables(new ArrowDrawable(nextButton.getCurrentTextColor(), (int) prevArrowWidth, prevArrowHeight, false), null, null, null);

            ViewUtils.setLabel(prevButton, R.string.PREV_BUTTON, "PREV_BUTTON");
            ViewUtils.setLabel(nextButton, R.string.NEXT_BUTTON, "NEXT_BUTTON");

            prevButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.selectPreviousPage();
                }
            });

            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.selectNextPage();
                }
            });
        }

        /**
         * Runs on each footer bind, so visibility follows the current labels. GONE also frees the
         * hidden button's space.
         */
        public void bindLabels(String prev, String next) {
            if (prev != null) {
                prevButton.setVisibility(View.VISIBLE);
                prevButton.setText(prev);
            } else {
                prevButton.setVisibility(View.GONE);
            }
            if (next != null) {
                nextButton.setVisibility(View.VISIBLE);
                nextButton.setText(next);
            } else {
                nextButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Draws an arrow as stroked lines: a horizontal shaft across the full width, plus two strokes
     * from the top and bottom edges that meet at the tip. Alpha and colour filters are ignored,
     * and the colour is fixed at construction.
     */
    private class ArrowDrawable extends Drawable {

        protected Paint paint;
        private Path path;
        private int color;
        private final boolean mirrored;

        ArrowDrawable(int color, int width, int height, boolean mirrored) {
            this.color = color;
            paint = new Paint();
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(ResourceLookup.getDimensionPixels(R.dimen.quotes_search_arrow_thickness));
            paint.setAntiAlias(true);
            paint.setColor(this.color);
            this.mirrored = mirrored;
            // mirrored must be assigned before this call because setBounds builds the path from
            // it. draw depends on the path created here.
            setBounds(0, 0, width, height);
        }

        @Override
        public void draw(Canvas canvas) {
            canvas.drawPath(path, paint);
        }

        @Override
        public void setAlpha(int alpha) {
            // noop
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
            // noop
        }

        @Override
        public int getOpacity() {
            return PixelFormat.UNKNOWN;
        }

        @Override
        public void setBounds(int left, int top, int right, int bottom) {
            super.setBounds(left, top, right, bottom);
            // Swapping left and right flips the drawing horizontally, so the tip lands on the
            // right edge.
            if (mirrored) {
                int tmp = left;
                left = right;
                right = tmp;
            }
            if (path != null) {
                path.rewind();
            } else {
                path = new Path();
            }

            // With bounds 0,0,32,24 unmirrored, xShift is -32 and the half height is 12. The shaft
            // runs from (32,12) to (0,12), and the strokes go from (16,0) to the tip (0,12) to
            // (16,24). Mirrored, left is 32, right is 0 and the tip is (32,12).
            int xShift = left - right;
            float halfWidth = (bottom - top) / 2;
            path.moveTo(right, top + halfWidth);
            path.lineTo(left, top + halfWidth);

            path.moveTo(right + xShift / 2, top); // top vertex position
            path.lineTo(left, top + halfWidth); // Mid point.
            path.lineTo(right + xShift / 2, bottom); // bottom vertex position
        }
    }
}
