/*
 * Custom ViewGroup that arranges a preference row in two rows: a top row of before_title, title
 * and after_title placed left to right, a widget_frame pinned to the right end and centred
 * vertically, and a summary placed under the top row at the left padding. onMeasure measures every
 * non-gone child with the parent's specs, totals the rows with computeContentSizes and, when the
 * parent offers less width, squeezes the title and summary. onLayout then re-fits the title and
 * summary to the space actually left. The two passes share nothing but the children's measured
 * sizes.
 */
package atws.shared.activity.config;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import atws.shared.AppResources.ViewIds;

/**
 * Layout for a preference item: title and summary, widget_frame and
 * optional views located before and after the title.
 */
public class PreferenceItemLayout extends ViewGroup {
    public PreferenceItemLayout(Context context) {
        super(context);
    }

    public PreferenceItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Children added without their own params fill the width and wrap their height.
     */
    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * Treats a child as absent when it is missing, GONE, or a TextView with no text. The measure
     * pass skips only GONE views, so an empty title or summary still counts toward the measured
     * size.
     */
    private View findVisibleChild(int childId) {
        View child = findViewById(childId);
        if (child == null || child.getVisibility() == View.GONE) {
            return null;
        }
        if (child instanceof TextView && ((TextView) child).getText().length() == 0) {
            return null;
        }
        return child;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        int paddingLeft = getPaddingLeft();
        // Works from the measured width, not from the l and r arguments. The width shrinks once
        // the widget takes the right end, and that smaller width then bounds the title.
        int width = getMeasuredWidth();

        // An absent summary switches the top-row children from bottom-aligning on the top row
        // height to centring in the whole padded height.
        boolean isSummaryEmpty = findVisibleChild(android.R.id.summary) == null;
        int heightOfTopRow = getTopRowHeight();

        View widgetFrame = findVisibleChild(android.R.id.widget_frame);
        if (widgetFrame != null) {
            // Fit widget frame to the right corner
            int widgetWidth = getChildWidth(widgetFrame);
            // The widget sits flush with the measured right edge, so right padding is not reserved
            // for it.
            width -= widgetWidth;
            // Always centred. For example, height 100, paddings 10 and a widget 40 high give a top
            // of 10 + round(40 / 2) = 30.
            int top = computeChildTop(widgetFrame, true);
            layoutChildWithWidth(widgetFrame, width, top, widgetWidth);
        }

        View beforeTitle = findVisibleChild(ViewIds.before_title);
        if (beforeTitle != null) {
            int top = computeChildTopWithBase(beforeTitle, isSummaryEmpty, heightOfTopRow);
            layoutChild(beforeTitle, getPaddingLeft(), top);
            // From here on paddingLeft is a running x cursor that each top-row child advances.
            paddingLeft += getChildWidth(beforeTitle);
        }

        View afterTitle = findVisibleChild(ViewIds.after_title);
        View title = findVisibleChild(android.R.id.title);
        if (title != null) {
            // Try to compress the title to arrange space for afterTitle view
            int titleWidth = getChildWidth(title);
            // Example: width 300 minus a 60 widget leaves 240; with the cursor at 30 and a 30-wide
            // afterTitle, the title may use 180, so a 200-wide title is re-measured to at most
            // 180.
            int titleMaxAvailableWidth = width - paddingLeft;
            if (afterTitle != null) {
                int afterTitleWidth = getChildWidth(afterTitle);
                titleMaxAvailableWidth -= afterTitleWidth;
            }

            int actualTitleWidth = Math.min(titleMaxAvailableWidth, titleWidth);
            if (actualTitleWidth < titleWidth) {
                // We need to re-measure title to fit it into available space
                int uspec = MeasureSpec.makeMeasureSpec(actualTitleWidth, MeasureSpec.AT_MOST);
                int hspec = MeasureSpec.makeMeasureSpec(title.getMeasuredHeight(), MeasureSpec.AT_MOST);
                // Re-measuring inside layout changes the measured width that layoutChild and the
                // cursor step below both use.
                measureChild(title, uspec, hspec);
            }

            int top = computeChildTopWithBase(title, isSummaryEmpty, heightOfTopRow);
            layoutChild(title, paddingLeft, top);
            // The cursor advances by the possibly reduced width, so afterTitle starts right after
            // the title's right edge.
            paddingLeft += getChildWidth(title);
        }

        if (afterTitle != null) {
            int top = computeChildTopWithBase(afterTitle, isSummaryEmpty, heightOfTopRow);
            layoutChild(afterTitle, paddingLeft, top);
            paddingLeft += getChildWidth(afterTitle);
        }

        View summary = findVisibleChild(android.R.id.summary);
        if (summary != null) {
            // Re-measure the summary within the space left beside widget_frame
            int summaryMaxAvailableWidth = getMeasuredWidth() - getPaddingRight() - (widgetFrame != null ? getChildWidth(widgetFrame) : 0);
            summaryMaxAvailableWidth -= getPaddingLeft();

            if (summary.getMeasuredWidth() < summaryMaxAvailableWidth) {
                int uspec = MeasureSpec.makeMeasureSpec(summaryMaxAvailableWidth, MeasureSpec.AT_MOST);
                int hspec = MeasureSpec.makeMeasureSpec(summary.getMeasuredHeight(), MeasureSpec.AT_MOST);
                measureChild(summary, uspec, hspec);
            }

            // With limitToTopRow false and base 0 the helper returns paddingTop, so the summary
            // starts at paddingTop + heightOfTopRow.
            int top = computeChildTop(summary, false) + heightOfTopRow;
            layoutChild(summary, getPaddingLeft(), top);
        }
    }

    /**
     * Returns the tallest child other than summary and widget_frame. INVISIBLE children count
     * here, because only GONE ones are skipped.
     */
    private int getTopRowHeight() {
        int count = getChildCount();
        int maxHeight = 0;
        for (int i = 0; i < count; ++i) {
            final View child = getChildAt(i);
            if (child.getVisibility() == View.GONE || child.getId() == android.R.id.summary || child.getId() == android.R.id.widget_frame) {
                continue;
            }
            maxHeight = Math.max(getChildHeight(child), maxHeight);
        }
        return maxHeight;
    }

    private int computeChildTop(View child, boolean limitToTopRow) {
        return computeChildTopWithBase(child, limitToTopRow, 0);
    }

    /**
     * In centred mode the top is paddingTop plus half the free padded height, rounded. Otherwise,
     * with a non-zero base y the child's bottom aligns to y (base 48 and child 32 give top 16,
     * with paddingTop not added); with base 0 the child sits at paddingTop.
     */
    private int computeChildTopWithBase(View child, boolean limitToTopRow, int y) {
        if (!limitToTopRow) {
            return y != 0 ? (y - child.getMeasuredHeight()) : getPaddingTop();
        }
        float height = getMeasuredHeight() - getPaddingTop() - getPaddingBottom() - child.getMeasuredHeight();
        return getPaddingTop() + Math.round(height / 2f);
    }

    /**
     * Places the child at its measured size; layoutChildWithWidth below takes the width from the
     * caller instead.
     */
    private static void layoutChild(View child, int left, int top) {
        child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
    }

    private static void layoutChildWithWidth(View child, int left, int top, int width) {
        child.layout(left, top, left + width, top + child.getMeasuredHeight());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Each visible child first gets the parent's own specs, so any child may claim up to the
        // full width before squeezing.
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                measureChild(child, widthMeasureSpec, heightMeasureSpec);
            }
        }

        int[] sizes = computeContentSizes();
        int preferredWidth = sizes[0];
        int preferredHeight = sizes[1];

        // resolveSize caps the preferred width at an AT_MOST limit or replaces it with an EXACTLY
        // size. Squeezing happens only when the result is smaller than preferred.
        int width = resolveSize(preferredWidth, widthMeasureSpec);
        if (width < preferredWidth) {
            boolean mayBeRemeasured = false;
            int topRowWidth = sizes[2];
            int bottomRowWidth = sizes[3];
            // Example: a top row of 330 and a bottom row of 230 against a width of 300 take 30
            // from the title and leave the summary untouched.
            int widthToRemoveFromTopRow = topRowWidth - width;
            if (widthToRemoveFromTopRow > 0) {
                View title = findVisibleChild(android.R.id.title);
                if (title != null) {
                    int childWidth = title.getMeasuredWidth();
                    // EXACTLY forces the title to its previous width minus the overflow, and the
                    // parent's height spec is reused.
                    int uspec = MeasureSpec.makeMeasureSpec(childWidth - widthToRemoveFromTopRow, MeasureSpec.EXACTLY);
                    measureChild(title, uspec, heightMeasureSpec);
                    mayBeRemeasured = true;
                }
            }

            int widthToRemoveFromBottomRow = bottomRowWidth - width;
            if (widthToRemoveFromBottomRow > 0) {
                View summary = findVisibleChild(android.R.id.summary);
                if (summary != null) {
                    int childWidth = summary.getMeasuredWidth();
                    int uspec = MeasureSpec.makeMeasureSpec(childWidth - widthToRemoveFromBottomRow, MeasureSpec.EXACTLY);
                    measureChild(summary, uspec, heightMeasureSpec);
                    mayBeRemeasured = true;
                }
            }

            // Sizes are recomputed only when a child was re-measured. The final dimensions still
            // go through resolveSize in both cases.
            if (mayBeRemeasured) {
                sizes = computeContentSizes();
                preferredWidth = sizes[0];
                preferredHeight = sizes[1];
            }
        }

        setMeasuredDimension(resolveSize(preferredWidth, widthMeasureSpec), resolveSize(preferredHeight, heightMeasureSpec));
    }

    /**
     * Returns {preferred width, preferred height, top row width, bottom row width}. widget_frame
     * and summary are tracked apart; every other visible child stacks left to right, summing
     * widths and keeping the tallest height.
     */
    private int[] computeContentSizes() {
        int preferredWidth = 0;
        int preferredHeight = 0;
        int count = getChildCount();
        int preferredSummaryWidth = 0;
        int preferredSummaryHeight = 0;
        int preferredWidgetWidth = 0;
        int preferredWidgetHeight = 0;
        int stackedHeight = 0;
        int stackedWidth = 0;

        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }

            if (child.getId() == android.R.id.widget_frame) {
                preferredWidgetHeight = getChildHeight(child);
                preferredWidgetWidth = getChildWidth(child);
            } else if (child.getId() == android.R.id.summary) {
                preferredSummaryHeight = getChildHeight(child);
                preferredSummaryWidth = getChildWidth(child);
            } else {
                stackedHeight = Math.max(getChildHeight(child), stackedHeight);
                stackedWidth += getChildWidth(child);
            }
        }
        // We must have space for preferredSummaryHeight and stackedHeight
        preferredHeight = Math.max(preferredSummaryHeight + stackedHeight + getPaddingTop() + getPaddingBottom(), preferredWidgetHeight);

        // Top row is title and widget
        int topRowPreferredWidth = stackedWidth + getPaddingLeft() + getPaddingRight() + preferredWidgetWidth;

        // Bottom is summary and widget
        int bottomRowPreferredWidth = preferredWidgetWidth + (preferredSummaryWidth + getPaddingLeft() + getPaddingRight());

        // The widget's height is compared without padding. Each row width includes both horizontal
        // paddings and the widget, e.g. paddings 10, stacked 250, widget 60 and summary 150 give
        // 330 and 230, so the preferred width is 330.
        preferredWidth = Math.max(topRowPreferredWidth, bottomRowPreferredWidth );
        return new int[] { preferredWidth, preferredHeight, topRowPreferredWidth, bottomRowPreferredWidth };
    }

    /**
     * Uses measured sizes only; child margins are never added.
     */
    private int getChildHeight(View child) {
        return child.getMeasuredHeight();
    }

    private int getChildWidth(View child) {
        return child.getMeasuredWidth();
    }
}
