/*
 * Binds partitioned portfolio rows into a row view and animates that view's height while a
 * partition expands or collapses. bind accepts only PartitionedPortfolioRow and asks the subclass
 * for the row view through createRowView. applyLayout loads that view into a RowViewLayoutState,
 * calls the three onBind hooks, sets heights from the animation progress, and then re-applies the
 * layout params. Subclasses supply the row view and may override getSectionView and the hooks. The
 * full height measured for an animation is kept in cachedWidth across frames and dropped when
 * progress reaches 0 or 1.
 */
package atws.activity.partitions;

import android.view.View;
import android.view.ViewGroup;

import app.rows.Row;

import atws.app.R;
import atws.helper.ActivityUtils;
import atws.shared.activity.partitions.PartitionType;
import atws.shared.activity.partitions.PartitionedRowsAnimation;
import atws.shared.activity.partitions.PartitionedPortfolioRow;
import atws.shared.ui.table.CellHolder;

import java.util.ArrayList;
import java.util.List;

abstract class BasePartitionPortfolioRowViewHolder extends CellHolder
{
    /**
     * Looked up lazily by getContentView and kept for the life of the holder.
     */
    private View contentView;

    private PartitionType rowType;

    /**
     * Full measured height of the row view during an animation, or -1 when it must be measured
     * again.
     */
    private int cachedWidth = -1;
    /**
     * Fallback measuring width for views that have not been laid out yet (width 0); it is read
     * once, when the holder is created.
     */
    private int screenWidth = ActivityUtils.getScreenMetrics().widthPixels;

    private RowViewLayoutState layoutState = new RowViewLayoutState();

    final View itemView;

    BasePartitionPortfolioRowViewHolder(View itemView)
    {
        super(itemView);
        this.itemView = itemView;
    }

    public PartitionType getRowType()
    {
        return rowType;
    }

    /**
     * Returns the view whose height is animated, or null to skip layout for this row.
     */
    protected abstract View createRowView(PartitionedPortfolioRow row, PartitionType rowType);

    protected View getSectionView(PartitionType rowType)
    {
        return null;
    }

    @Override
    public void bind(Row r)
    {
        if (r instanceof PartitionedPortfolioRow) {
            bindRow((PartitionedPortfolioRow) r);
        }
    }

    @Override
    public View getCellView(View rowView, Row row)
    {
        // Non-partitioned rows get no cell view; partitioned rows get whatever getSectionView
        // returns for their type, which is null unless a subclass overrides it.
        return row instanceof PartitionedPortfolioRow ? getSectionView(((PartitionedPortfolioRow)row).getType()) : null;
    }

    private void bindRow(PartitionedPortfolioRow row)
    {
        PartitionType type = row.getType();

        // Only the first bound row fixes the holder's type; later rows of another type leave it
        // unchanged.
        if (rowType == null) {
            rowType = type;
        }

        View view = createRowView(row, type);
        if (view != null) {
            applyLayout(view, row);
        }
    }

    private void applyLayout(View view, PartitionedPortfolioRow row)
    {
        // The view must already carry layout params, because their height is read here and later
        // written by setHeight.
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        final int height = layoutParams.height;
        layoutState.set(view, layoutParams, height);

        PartitionedRowsAnimation animation = row.getRowsAnimation();
        if (animation != null) {
            PartitionType type = row.getType();

            // Both hooks run before progress is read, so onBindLayout can add a second view with
            // setPair and have it share the heights set below.
            onBindPartition(row, animation, type);
            onBindLayout(layoutState, animation, row);

            float time = animation.getRowProgress(row);

            // Progress 0 collapses the view to 1 pixel and progress 1 lets it wrap its content;
            // both clear the cached height so the next animation measures again.
            if (time == 0f) {
                layoutState.setHeight(1);
                cachedWidth = -1;
            } else if (time == 1f) {
                layoutState.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                cachedWidth = -1;
            } else {
                layoutState.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                // Measured once per animation and reused on later frames; for example, a full
                // height of 200 at progress 0.25 gives 50, and at progress 0.001 gives 0, which is
                // raised to 1.
                if (cachedWidth == -1) {
                    cachedWidth = layoutState.measureHeight(screenWidth);
                }
                int nHeight = Math.max((int) (time * cachedWidth), 1);
                layoutState.setHeight(nHeight);
            }

            // Wizard rows are also hidden while fully collapsed and shown again as soon as
            // progress leaves 0; visibility is only written when it actually changes.
            if (type == PartitionType.WIZARD) {
                int oldVisibility = layoutState.getVisibility2();
                int newVisibility = time == 0f ? View.GONE : View.VISIBLE;
                if (newVisibility != oldVisibility) {
                    layoutState.setVisibility(newVisibility);
                }
            }

            onBindWeight(layoutState, animation, time);
        } else {
            // Without an animation the row always wraps its content.
            layoutState.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        // setHeight only edits the params objects; handing them back through setLayoutParams makes
        // each view request a new layout.
        layoutState.applyLayoutParams();
    }

    protected void onBindWeight(RowViewLayoutState layoutState, PartitionedRowsAnimation animation, float weight) {}

    protected void onBindLayout(RowViewLayoutState layoutState, PartitionedRowsAnimation animation, PartitionedPortfolioRow row) {}

    protected void onBindPartition(PartitionedPortfolioRow row, PartitionedRowsAnimation animation, PartitionType type) {}

    View getContentView()
    {
        if (contentView == null) {
            contentView = itemView.findViewById(R.id.CONTENT);
        }
        return contentView;
    }

    @Override
    public String toString()
    {
        return "BasePartitionPortfolioRowViewHolder[rowType=" + rowType + "]";
    }

    /**
     * Holds the views whose height and visibility move together during an animation: one view
     * after set, two after setPair.
     */
    static class RowViewLayoutState
    {
        List<View> views = new ArrayList<>();
        ViewGroup.LayoutParams layoutParams;
        int height;

        public void set(View view, ViewGroup.LayoutParams layoutParams, int height)
        {
            views.clear();
            views.add(view);
            this.layoutParams = layoutParams;
            this.height = height;
        }

        public void setPair(View view1, View view2, ViewGroup.LayoutParams layoutParams, int height)
        {
            set(view1, layoutParams, height);
            views.add(view2);
        }

        /**
         * Measures each view at no more than its own width (or the screen width when not yet laid
         * out) with an unspecified height, and returns the tallest result.
         */
        int measureHeight(int screenWidth)
        {
            int maxHeight = 0;
            for (View view : views) {
                int width;
                int w = view.getWidth();
                if (w > 0) {
                    width = w;
                } else {
                    width = screenWidth;
                }
                view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST), 0);
                maxHeight = Math.max(maxHeight, view.getMeasuredHeight());
            }
            return maxHeight;
        }

        /**
         * Reads the first view only, so set or setPair must have run before this is called.
         */
        public int getVisibility2()
        {
            return views.get(0).getVisibility();
        }

        public void setVisibility(int visibility)
        {
            for (View view : views) {
                view.setVisibility(visibility);
            }
        }

        void setHeight(int height)
        {
            for (View view : views) {
                view.getLayoutParams().height = height;
            }
        }

        void applyLayoutParams()
        {
            for (View view : views) {
                view.setLayoutParams(view.getLayoutParams());
            }
        }
    }
}
