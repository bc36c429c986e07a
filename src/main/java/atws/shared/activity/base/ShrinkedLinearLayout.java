/*
 * Lays out visible children in one horizontal row. When their widths plus margins and padding
 * exceed the space given, it shrinks WRAP_CONTENT and MATCH_PARENT children; when space is left
 * over, MATCH_PARENT children share it. onMeasure measures the children, then distributeWidth
 * chooses prepareShrink/applyScale or expandChildren. A shrunk width is stored as a view tag under
 * ColumnDimens.shrinked_width_key, and onLayout reads it back through getChildWidth. Children are
 * aligned on a common row baseline, and the last real baseline for each child index is cached for
 * children that report -1; onAction clears that cache and passes the action up to an
 * ActionListener parent.
 */
package atws.shared.activity.base;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import atws.shared.AppResources.ColumnDimens;
import atws.shared.ui.component.ActionListener;

import java.util.HashMap;
import java.util.Map;

/**
 * Custom layout container with ability to shrink child component width
 */
public class ShrinkedLinearLayout extends ViewGroup implements ActionListener {

    /**
     * Row baseline computed in onMeasure; -1 until the first measure.
     */
    private int baseline = -1;

    /**
     * Maps a child index to the last real baseline that child reported, used when it later reports
     * -1.
     */
    private Map<Integer, Integer> baselines = new HashMap<Integer, Integer>();

    /**
     * Equals 1 when nothing is shrunk; applyScale sets it to the shrink ratio, and expandChildren
     * resets it to 1.
     */
    private double scale = 1;

    private Paint paint = null;

    public ShrinkedLinearLayout(Context context) {
        super(context);
    }

    public ShrinkedLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    protected Map<Integer, Integer> getBaselines() {
        return baselines;
    }

    protected void setScale(double scale) {
        this.scale = scale;
    }

    public ShrinkedLinearLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    public int getBaseline() {
        return baseline;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return new MarginLayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int paddingLeft = getPaddingLeft();
        int paddingRight = getPaddingRight();
        int childCount = getChildCount();
        int width = 0;
        int height = 0;

        // Starts with the horizontal padding; the margins of visible children are added below, so
        // width holds only child content.
        int paddedWidth = paddingLeft + paddingRight;
        int zeroMeasure = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

        for (int i = 0; i < childCount; i++) {
            final View child = getChildAt(i);

            if (child.getVisibility() == GONE) continue;

            MarginLayoutParams childParams = (MarginLayoutParams) child.getLayoutParams();

            // WRAP_CONTENT and MATCH_PARENT children are measured unconstrained to get their
            // natural size; fixed-width children get at most their declared width and the parent's
            // height spec.
            if (childParams.width == LayoutParams.WRAP_CONTENT || childParams.width == LayoutParams.MATCH_PARENT) {
                child.measure(zeroMeasure, zeroMeasure);
            } else {
                child.measure(MeasureSpec.makeMeasureSpec(childParams.width, MeasureSpec.AT_MOST), heightMeasureSpec);
            }
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            height =  Math.max(h, height);

            paddedWidth += childParams.leftMargin + childParams.rightMargin;
            width += w;
        }

        // resolveSize caps the desired total by the parent spec; e.g. 120 of children plus 20 of
        // padding and margins under AT_MOST 100 gives 100, leaving 80 for content, so
        // distributeWidth shrinks 120 into 80.
        int resolvedWidth = resolveSize(width + paddedWidth, widthMeasureSpec);
        int resolvedHeight = resolveSize(height, heightMeasureSpec);

        setMeasuredDimension(resolvedWidth, resolvedHeight);

        distributeWidth(heightMeasureSpec, width, resolvedWidth - paddedWidth);

        // The row baseline comes from the tallest visible child that has a baseline, with ties
        // keeping the earlier child; it is 0 if none has one.
        int gap = 0;
        int max = 0;
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;

            int candidate = getChildBaseline(i, child);
            int h = child.getMeasuredHeight();
            if (candidate != -1 && h > max) {
                gap = candidate;
                max = h;
            }
        }
        // Shifts by half the extra height; e.g. a resolved height of 40, tallest child 30 and
        // baseline 22 give 22 + 5 = 27.
        baseline = gap + (resolvedHeight - height) / 2;
    }

    /**
     * Distributes child components width
     */
    private void distributeWidth(int heightMeasureSpec, int width, int visible) {

        // child components will take more space than available for the current percentage.
        if (visible < width) {
            prepareShrink(heightMeasureSpec, width, visible);

        // fill child containers with the default sizes.
        } else {
            expandChildren(heightMeasureSpec, width, visible);
        }
    }

    /**
     * Expands MATCH_PARENT children into the remaining space and resets the shrinking state.
     */
    private void expandChildren(int heightMeasureSpec, int width, int visible) {

        // Spare width is split evenly among MATCH_PARENT children with integer division, so up to
        // wrap-1 pixels go unused; e.g. 50 spare across 3 children gives 16 each.
        int wrap = getFillChildren();

        if (wrap > 0) {
            int remain = visible - width;
            if (remain > 0) {

                int eachRemain = remain / wrap;

                if (eachRemain > 0) {
                    int childCount = getChildCount();
                    for (int i = 0; i < childCount; i++) {
                        View child = getChildAt(i);
                        if (child.getVisibility() == GONE) continue;
                        MarginLayoutParams childParams = (MarginLayoutParams) child.getLayoutParams();
                        if (childParams.width == LayoutParams.MATCH_PARENT) {
                            // The declared width is temporarily replaced so measureChild builds an
                            // EXACTLY spec of the enlarged size, then restored so the child stays
                            // MATCH_PARENT for the next pass.
                            int old = childParams.width;
                            childParams.width = child.getMeasuredWidth() + eachRemain;
                            measureChild(child, MeasureSpec.makeMeasureSpec(childParams.width, MeasureSpec.EXACTLY), heightMeasureSpec);
                            childParams.width = old;
                        }
                    }
                }
            }
        }

        // Leaving shrink mode clears the shrunk-width tag on every child, GONE ones included, so
        // getChildWidth falls back to measured widths; this is skipped when nothing was shrunk.
        if (scale != 1) {
            scale = 1;
            int childCount = getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = getChildAt(i);
                child.setTag(ColumnDimens.shrinked_width_key, null);
            }
        }
    }

    private int getFillChildren() {
        // Counts the visible MATCH_PARENT children.
        int result = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            MarginLayoutParams childParams = (MarginLayoutParams) child.getLayoutParams();
            if (childParams.width == LayoutParams.MATCH_PARENT) {
                result++;
            }
        }
        return result;
    }

    /**
     * Fixed widths are summed here so only WRAP_CONTENT and MATCH_PARENT children are scaled.
     * Like the other loops, this one skips GONE children.
     */
    private void prepareShrink(int heightMeasureSpec, int width, int visible) {
        int childCount = getChildCount();

        int consumed = 0;

        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            final MarginLayoutParams childParams = (MarginLayoutParams) child.getLayoutParams();
            int w = childParams.width;
            // E.g. a fixed 30 child and two wrap children of 45 each give width 120 and consumed
            // 30.
            consumed += isWrapOrFill(w) ? 0 : w;
        }
        applyScale(heightMeasureSpec, width, visible, consumed);
    }

    /**
     * Applies symbol column scaling.
     */
    protected void applyScale(int heightMeasureSpec, int width, int visible, int consumed) {
        // Ratio of the space left for flexible children to their natural total; with visible 80,
        // width 120 and consumed 30 this is 50/90 ≈ 0.556.
        double scale = ((double) (visible - consumed)) / (width - consumed);
        this.scale = scale;

        int summary = 0;

        int childCount = getChildCount();

        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;

            int width2 = child.getMeasuredWidth();

            int w = child.getLayoutParams().width;

            if (isWrapOrFill(w)) {
                int o = (int) (width2 * scale);
                // Truncation can leave pixels over, which the child at the last index absorbs;
                // continuing the example, the first flexible child gets 25 and the last gets 80 -
                // 55 = 25.
                if (i == childCount - 1) { // last percentage component should adjust remaining width
                    o = visible - summary;
                }
                // Only changed widths get the tag and an exact re-measure; the cached baseline for
                // that index is dropped because the re-measure can change it.
                if (o != width2) {
                    child.setTag(ColumnDimens.shrinked_width_key, o);
                    child.measure(MeasureSpec.makeMeasureSpec(o, MeasureSpec.EXACTLY), heightMeasureSpec);
                    baselines.remove(i);

                }
                summary += o;
            } else {
                summary += width2;
            }
        }
    }

    protected static boolean isWrapOrFill(int width) {
        return width == LayoutParams.WRAP_CONTENT || width == LayoutParams.MATCH_PARENT;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        int childCount = getChildCount();

        // Clears the cache whenever its entry count differs from the child count; getChildBaseline
        // below refills it from current child baselines.
        if (childCount > 0 && !baselines.isEmpty() && childCount != baselines.size()) {
            // recalculate baselines
            baselines.clear();
        }

        int total = 0;

        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            int childWidth = getChildWidth(child);
            total += childWidth;

            final MarginLayoutParams childParams = (MarginLayoutParams) child.getLayoutParams();
            total += childParams.leftMargin + childParams.rightMargin;
        }

        // Content width inside horizontal padding; vertical padding is not subtracted from the
        // height.
        int paddedWidth = r - l - getPaddingLeft() - getPaddingRight();
        int paddedHeight = b - t;

        int total2 = 0;
        int fillComponentsCount = getFillChildren();
        // Width left after the shrunk or measured widths and margins is split evenly among
        // MATCH_PARENT children, as in expandChildren.
        if (fillComponentsCount > 0) {
            int remain = paddedWidth - total;
            if (remain > 0) {
                total2 = remain / fillComponentsCount;
            }
        }

        int childLeft = getPaddingLeft();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;

            final MarginLayoutParams childParams = (MarginLayoutParams) child.getLayoutParams();

            boolean isMatchParent = childParams.height == LayoutParams.MATCH_PARENT;
            int childHeight;
            int width = getChildWidth(child);
            int h = child.getMeasuredHeight();

            if (isMatchParent) {
                childHeight = paddedHeight;
            } else {
                childHeight = h;
            }

            // child width is MATCH_PARENT
            if (childParams.width == LayoutParams.MATCH_PARENT) {
                width += total2;
            }

            // Children with a baseline are placed so it lines up with the row baseline, e.g. a row
            // baseline of 27 and a child baseline of 22 give a top of 5; other children are
            // centered, or pinned to the top when their height is MATCH_PARENT.
            int candidate = getChildBaseline(i, child);

            if (candidate == -1) {
                candidate = isMatchParent ? 0 : (paddedHeight - h) / 2;
            } else {
                candidate = baseline - candidate;
            }

            int childGap = childLeft + childParams.leftMargin;
            child.layout(childGap,
                    candidate,
                    childGap + width,
                    candidate + childHeight);

            // Advances past this child's full horizontal footprint, including both margins.
            childLeft += childParams.leftMargin + width + childParams.rightMargin;
        }
    }

    /**
     * Returns child component width depending on layout shrink state - ie symbol column need to shrink to show additional tick component
     */
    private int getChildWidth(View child) {
        Object widthTag = child.getTag(ColumnDimens.shrinked_width_key);
        // The tag holds the Integer written by applyScale; an absent or cleared tag means the
        // child is not shrunk.
        return widthTag == null ? child.getMeasuredWidth() : (int) widthTag;
    }

    private int getChildBaseline(int i, View child) {
        // A real baseline refreshes the cache for index i, while -1 falls back to the cached value
        // and stays -1 if there is none.
        int candidate = child.getBaseline();
        if (candidate == -1) {
            Integer hack = baselines.get(i);
            if (null != hack) {
                candidate = hack;
            }
        } else {
            baselines.put(i, candidate);
        }
        return candidate;
    }

    @Override
    public void onAction() {
        // Drops all cached baselines so the next layout uses freshly reported ones, then forwards
        // the action to the parent if it is an ActionListener.
        baselines.clear();
        // we need to invalidate parent container
        ViewParent parent = getParent();
        if (parent instanceof ActionListener) {
            ((ActionListener) parent).onAction();
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
    }


    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        return super.drawChild(canvas, child, drawingTime);
    }

}
