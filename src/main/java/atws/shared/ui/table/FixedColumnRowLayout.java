/*
 * Lays out a table row whose children are split by the fixed flag in their
 * FixedColumnLayoutParams. Non-marked children stack vertically and, when at least one marked
 * child is visible, shift left by scrollOffset. Marked children start at contentOffset and share
 * the top of the next non-marked child without pushing later rows down. Offsets and screen width
 * are set from outside and take effect only at the next measure and layout, while
 * scrollFixedChildren moves the non-marked children between layouts.
 */
package atws.shared.ui.table;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import atws.shared.ui.component.OnStateChangedListener;
import atws.shared.util.ViewUtils;

/**
 * Row layout with two sections.
 * <p>
 * Children marked via {@link #markFixed(View)} are placed side by side after the content offset.
 * The other children are stacked vertically and shifted by the scroll offset, unless no child is marked.
 * A non-marked child with layout_width == MATCH_PARENT gets at least the screen width.
 */
public class FixedColumnRowLayout extends ViewGroup implements OnStateChangedListener, ListDividerItemDecoration.DividerVisibility {
    /**
     * Subtracted from the left edge of non-marked children in onLayout; the setter does not
     * request a layout.
     */
    private int scrollOffset;
    /**
     * First visible non-marked child found by onMeasure or onLayout. It is assigned only while
     * null, so it keeps that first child.
     */
    private View fixedView;
    private int contentOffset;
    /**
     * 0 until set from outside or read from the default display by the first onMeasure.
     */
    private int screenWidth;
    private Paint dividerPaint = null;
    private boolean scrollable = true;

    /**
     * Both overloads route through newLayoutParams, so inflated and added children get
     * FixedColumnLayoutParams, which the measure and layout code and markFixed cast to.
     */
    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return newLayoutParams(attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return newLayoutParams(p);
    }

    public FixedColumnRowLayout(Context context) {
        super(context);
    }

    public FixedColumnRowLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    public void setScrollOffset(int scrollOffset) {
        this.scrollOffset = scrollOffset;
    }

    public void setContentOffset(int contentOffset) {
        this.contentOffset = contentOffset;
    }

    public void setScreenWidth(int screenWidth) {
        this.screenWidth = screenWidth;
    }

    public void setScrollable(boolean scrollable) {
        this.scrollable = scrollable;
    }

    public FixedColumnRowLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FixedColumnLayoutParams newLayoutParams(AttributeSet attrs) {
        return new FixedColumnLayoutParams(getContext(), attrs);
    }

    protected FixedColumnLayoutParams newLayoutParams(LayoutParams p) {
        return new FixedColumnLayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        // Accepts only FixedColumnLayoutParams, which the measure and layout code cast to.
        return p instanceof FixedColumnLayoutParams;
    }

    /**
     * See the class description.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getChildCount();
        int fixedWidth = 0;
        int heightSize = 0;
        int widthSize = 0;

        final boolean fixedOnly = isFixedOnly();
        int unspecifiedMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        // Cached after the first measure; setScreenWidth can replace it.
        if (screenWidth == 0) {
            WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            @SuppressWarnings("deprecation")
            int widthPixels = wm.getDefaultDisplay().getWidth();
            screenWidth = widthPixels;
        }
        int screenWidthMeasureSpec = MeasureSpec.makeMeasureSpec(screenWidth, MeasureSpec.EXACTLY);
        int rowHeight = 0;
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                FixedColumnLayoutParams lp = (FixedColumnLayoutParams) child.getLayoutParams();
                final boolean isFixed = lp.isFixed();
                // Marked children and WRAP_CONTENT non-marked children are measured unconstrained.
                // A positive width is exact, and MATCH_PARENT gets exactly the screen width rather
                // than this row's width.
                int childWidthMeasureSpec = isFixed ?
                        unspecifiedMeasureSpec :
                        lp.width > 0 ?
                                MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY) :
                                lp.width == LayoutParams.MATCH_PARENT ? screenWidthMeasureSpec
                                        : unspecifiedMeasureSpec;
                // Height is exact only for a positive layout height; MATCH_PARENT and WRAP_CONTENT
                // are both measured unconstrained.
                int childHeightSpec = lp.height > 0 ?
                        MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                        : unspecifiedMeasureSpec;
                child.measure(childWidthMeasureSpec, childHeightSpec);
                int childFullWidth = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
                int childFullHeight = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
                if (isFixed) {
                    fixedWidth = Math.max(childFullWidth, fixedWidth);
                } else {
                    if (fixedView == null) {
                        fixedView = child;
                    }
                    widthSize = Math.max(childFullWidth, widthSize);
                }
                // Marked children only raise the pending row height, and each non-marked child
                // closes the row. Example: a marked child of 40 px, a non-marked child of 30 px
                // and another of 20 px give 40 + 20 = 60 px. A marked child after the last
                // non-marked one adds no height.
                rowHeight = Math.max(childFullHeight, rowHeight);
                if (!isFixed) {
                    heightSize += rowHeight;
                    rowHeight = 0;
                }
            }
        }
        int width;
        // Example: contentOffset 200 with marked children 120 and 80 wide gives 320, ignoring the
        // non-marked widths. With no visible marked child, the width is the widest child but at
        // least the screen width from ViewUtils.
        if (fixedOnly) {
            int screenWidth = ViewUtils.getScreenWidth(getContext());
            width = Math.max(widthSize, screenWidth);
        } else {
            width = contentOffset + fixedWidth;
        }
        // resolveSize lets the parent's spec cap or override these sizes.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(heightSize, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int count = getChildCount();
        int paddingLeft = getPaddingLeft();
        int offset = 0;
        int contentOffset = this.contentOffset;
        boolean fixedOnly = isFixedOnly();
        int paddingRight = getPaddingLeft();
        int maxHeight = 0;
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }

            FixedColumnLayoutParams lp = (FixedColumnLayoutParams) child.getLayoutParams();
            int width = child.getMeasuredWidth();
            int height = child.getMeasuredHeight();
            final boolean isFixed = lp.isFixed();
            // Widening here relies on screenWidth as cached or set before this layout.
            if (!isFixed && lp.width == LayoutParams.MATCH_PARENT) {
                width = Math.max(width, screenWidth);
            }

            // The r and b parameters are reused as the child's width and height.
            r = width;
            b = height;
            int childLeft = paddingLeft + lp.leftMargin;

            // Marked children are not shifted by scrollOffset. Non-marked children are, unless no
            // marked child is visible.
            if (isFixed) {
                childLeft += contentOffset + paddingRight;
            } else if (!fixedOnly) {
                childLeft -= scrollOffset;
            }
            // As in onMeasure, offset advances only after a non-marked child, by the tallest child
            // since the previous non-marked one.
            int childTop = offset + lp.topMargin;
            child.layout(childLeft, childTop, childLeft + r, childTop + b);
            int childFullHeight = b + lp.topMargin;
            int totalHeight = childFullHeight + lp.bottomMargin;
            maxHeight = Math.max(totalHeight, maxHeight);
            if (!isFixed) {
                if (fixedView == null) {
                    fixedView = child;
                }
                offset += maxHeight;
                maxHeight = 0;
            }
        }
    }

    /**
     * Also returns true when there are no visible children at all; GONE children are ignored.
     */
    boolean isFixedOnly() {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            final FixedColumnLayoutParams lp = (FixedColumnLayoutParams) child.getLayoutParams();
            if (lp.isFixed()) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        return super.drawChild(canvas, child, drawingTime);
    }

    /**
     * Measured width of fixedView, the first non-marked child, or 0 before any measure or layout.
     */
    public int getFixedWidth() {
        return fixedView != null ? fixedView.getMeasuredWidth() : 0;
    }

    /**
     * Shifts all visible children by the passed offset, skipping the fixed ones.
     */
    public void scrollFixedChildren(int xOffset) {
        // offsetLeftAndRight moves the children without a layout pass. The next onLayout places
        // them again from scrollOffset, replacing this shift.
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            final FixedColumnLayoutParams lp = (FixedColumnLayoutParams) child.getLayoutParams();
            if (!lp.isFixed()) {
                child.offsetLeftAndRight(xOffset);
            }
        }
    }

    @Override
    public void onStateChanged(boolean enabled) {
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            // INVISIBLE children are skipped as well as GONE ones.
            if (child.getVisibility() == VISIBLE && child instanceof OnStateChangedListener) {
                ((OnStateChangedListener) child).onStateChanged(enabled);
            }
        }
    }

    public int getHorizontalScrollRange() {
        int maxWidth = 0;
        // Uses laid-out widths, so it returns 0 before the first layout or when no marked child is
        // visible.
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            FixedColumnLayoutParams lp = (FixedColumnLayoutParams) child.getLayoutParams();
            if (lp.isFixed()) {
                int childFullWidth = child.getWidth() + lp.leftMargin;
                maxWidth = Math.max(childFullWidth + lp.rightMargin, maxWidth);
            }
        }
        return maxWidth;
    }

    public static void markFixed(View row) {
        // Throws ClassCastException unless the view already carries FixedColumnLayoutParams, as it
        // does once it is added to this layout. The flag is read at the next measure and layout;
        // markFixed itself does not request a layout.
        FixedColumnLayoutParams layoutParams = (FixedColumnLayoutParams) row.getLayoutParams();
        layoutParams.setFixed(true);
    }

    public int getScrollableRight() {
        int rowWidth = -1;
        // -1 signals that no visible marked child exists. Otherwise the result is the furthest
        // right edge plus right margin from the last layout.
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            FixedColumnLayoutParams lp = (FixedColumnLayoutParams) child.getLayoutParams();
            if (lp.isFixed()) {
                int childRight = child.getRight();
                rowWidth = Math.max(childRight + lp.rightMargin, rowWidth);
            }
        }
        return rowWidth;
    }

    @Override
    public boolean isDividerVisible() {
        // The divider decoration shows a divider only while the row is scrollable, as set through
        // setScrollable.
        return scrollable;
    }

    public static class FixedColumnLayoutParams extends MarginLayoutParams {
        /**
         * Defaults to false, so a child is non-marked until markFixed is called on it.
         */
        private boolean fixed;

        public boolean isFixed() {
            return fixed;
        }

        public void setFixed(boolean fixed) {
            this.fixed = fixed;
        }

        public FixedColumnLayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public FixedColumnLayoutParams(LayoutParams source) {
            super(source);
        }
    }
}
