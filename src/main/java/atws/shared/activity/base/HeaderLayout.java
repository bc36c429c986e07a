/*
 * Lays out a window header from up to six children identified by fixed ids rather than by child
 * order. onMeasure sizes the header to the tallest and widest visible child plus padding, then
 * narrows the widest text child when the visible children together overflow the inner width.
 * onLayout packs left-side children from the start edge and right-side children and the bulletin
 * from the end edge, and gives the label the span left between them. A child counts only if it
 * exists, is not GONE and, for text views, has non-empty text.
 */
package atws.shared.activity.base;

import static atws.shared.AppResources.id.bulletin_indicator;
import static atws.shared.AppResources.id.header_label;
import static atws.shared.AppResources.id.header_left;
import static atws.shared.AppResources.id.header_right;
import static atws.shared.AppResources.id.header_to_left_of_label;
import static atws.shared.AppResources.id.header_to_right_of_label;
import static atws.shared.AppResources.id.window_header_layout;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Child ID can be only from set:
 * header_label, header_right, header_left, header_to_left_of_label, header_to_right_of_label, bulletin_indicator
 * Layout id is set in constructor - there is no need to add id to layout in xml
 */
public class HeaderLayout extends ViewGroup {

    public HeaderLayout(Context context) {
        super(context);
        // Every header gets the same fixed id, so code can find it without an id in the layout
        // file.
        this.setId(layoutId);
    }

    public HeaderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setId(layoutId);
        // The attribute is matched by its plain name; when present it controls only the vertical
        // alignment of the to-right-of-label child, which otherwise sits at the top padding.
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            String attrName = nullToEmpty(attrs.getAttributeName(i));
            if (attrName.equals("header_layout_align_center")) {
                alignCenter = attrs.getAttributeBooleanValue(i, false);
            }
        }
    }

    private static String nullToEmpty(String attrName) {
        return attrName == null ? "" : attrName;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        // Children added without parameters get plain parameters, so onLayout finds no margin to
        // apply for them.
        return new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * INVISIBLE children still count here; only null, GONE and empty-text children are treated as
     * absent.
     */
    private View getVisibleChild(int id) {
        View view = findViewById(id);
        if (view == null || view.getVisibility() == GONE) {
            // skip null or GONE children
            view = null;
        } else if (view instanceof TextView) {
            if (((TextView) view).getText().length() == 0) {
                // skip empty TextViews
                view = null;
            }
        }
        return view;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // contentStart and contentEnd shrink inward as each side child is placed; the label
        // finally gets the span between them. Example: width 400, no padding, left 50 and left-of
        // 30 wide give contentStart 80; right 60 wide gives contentEnd 340.
        int contentStart = getPaddingLeft();
        int contentEnd = getMeasuredWidth() - getPaddingRight();
        View view = null;
        //LEFT
        view = getVisibleChild(header_left);
        if (view != null) {
            int y = computeTop(view, true);
            layoutAt(view, getPaddingLeft(), y);
            contentStart += view.getMeasuredWidth();
        }
        //LEFT_OF
        view = getVisibleChild(header_to_left_of_label);
        if (view != null) {
            int y = computeTop(view, true);
            layoutAt(view, contentStart, y);
            contentStart += view.getMeasuredWidth();
        }
        //RIGHT
        view = getVisibleChild(header_right);
        if (view != null) {
            contentEnd -= view.getMeasuredWidth();
            int x = contentEnd;
            int y = computeTop(view, true);
            layoutAt(view, x, y);
        }
        //BULLETIN
        view = getVisibleChild(bulletin_indicator);
        // The bulletin sits just left of the right child, moved further left by its right margin
        // and never past contentStart. Continuing the example, a 20-wide bulletin with margin 4
        // lands at x 316, which becomes the new contentEnd.
        if (view != null && view.getVisibility() == VISIBLE) {

            int x = contentEnd - view.getMeasuredWidth();

            // do not allow to go behind left bound with bulletin icon position
            int leftBound = contentStart;
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            if (lp instanceof MarginLayoutParams) {
                x -= ((MarginLayoutParams) lp).rightMargin;
            }
            x = Math.max(leftBound, x);

            int y = computeTop(view, true);
            layoutAt(view, x, y);
            contentEnd = x;
        }
        //RIGHT_OF
        view = getVisibleChild(header_to_right_of_label);
        if (view != null) {
            // Also shifted left by half the bulletin's left padding when the bulletin shows.
            // Continuing the example, a 40-wide child with bulletin padding 8 lands at 316 - 40 -
            // 4 = 272.
            int x = contentEnd - view.getMeasuredWidth();
            // do not allow to go behind left bound with to_right_of position
            int leftBound = contentStart;

            View bulletin = getVisibleChild(bulletin_indicator);
            if (bulletin != null && bulletin.getVisibility() == VISIBLE) {
                x -= bulletin.getPaddingLeft() / 2;
            }

            x = Math.max(leftBound, x);

            // The only child whose vertical alignment follows the layout attribute; every other
            // child is centered.
            int y = computeTop(view, alignCenter);
            layoutAt(view, x, y);
            contentEnd = x;
        }
        //CENTER
        view = getVisibleChild(header_label);
        if (view != null) {
            // The label is re-measured to at most the remaining span, 272 - 80 = 192 in the
            // example; a height spec of 0 means unspecified. If nothing is left it keeps its
            // earlier measurement.
            int maxWidth = contentEnd - contentStart;
            if (maxWidth > 0) {
                view.measure(MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST), 0);
            }
            int x = toStart(contentStart);
            int y = computeTop(view, true);
            layoutAt(view, x, y);
        }
    }

    /**
     * The label starts right after the left-side children; it is not centered horizontally.
     */
    private int toStart(int contentStart) {
        return contentStart;
    }

    /**
     * Centering example: header height 48, top and bottom padding 4, child height 20 gives (48 - 8
     * - 20) / 2 = 10, so the top is 14.
     */
    private int computeTop(View view, boolean center) {
        if (!center) {
            return getPaddingTop();
        } else {
            float height = getMeasuredHeight() - getPaddingTop() - getPaddingBottom() - view.getMeasuredHeight();
            return getPaddingTop() + Math.round(height / 2);
        }
    }

    private static void layoutAt(View view, int x, int y) {
        view.layout(x, y, x + view.getMeasuredWidth(), y + view.getMeasuredHeight());
    }

    /**
     * Uses the largest child width and height, not their sum, so a row of children can be wider
     * than the measured header; shrinkTextToFit handles that overflow.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = 0;
        int height = 0;
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                measureChild(child, widthMeasureSpec, heightMeasureSpec);
                // measure only max width and height across all children
                height = Math.max(child.getMeasuredHeight(), height);
                width = Math.max(width, child.getMeasuredWidth());
            }
        }
        height += getPaddingTop() + getPaddingBottom();
        width += getPaddingLeft() + getPaddingRight();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));

        shrinkTextToFit(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Example: inner width 300 and visible children totalling 360 with the widest text 150 wide
     * give an overflow of 60, so the text is fixed at 90 and ellipsized at the end. If the shrunk
     * width would fall below 10 pixels, nothing changes.
     */
    private void shrinkTextToFit(int widthMeasureSpec, int heightMeasureSpec) {
        // children are already measured: sum their widths and shrink the widest text view if they do not fit
        int totalWidth = 0;
        int maxTextWidth = 0;
        TextView maxTextView = null;
        for (int i = 0; i < headerIds.length; i++) {
            View view = getVisibleChild(headerIds[i]);
            if (view != null) {
                int width = view.getMeasuredWidth();
                totalWidth += width;
                if (view instanceof TextView && width > maxTextWidth) {
                    maxTextWidth = width;
                    maxTextView = (TextView) view;
                }
            }
        }
        int overSize = totalWidth - (getMeasuredWidth() - getPaddingLeft() - getPaddingRight());
        if (overSize > 0 && maxTextView != null) {
            // need to shrink the maxTextView
            int originalTextWidth = maxTextView.getMeasuredWidth();
            int newMaxTextWidth = originalTextWidth - overSize;
            final int minimumTextWidth = 10;
            if (newMaxTextWidth >= minimumTextWidth) {
                maxTextView.getLayoutParams().width = newMaxTextWidth;
                measureChild(maxTextView, widthMeasureSpec, heightMeasureSpec);
                maxTextView.setEllipsize(TextUtils.TruncateAt.END);
            }
        } else {
            // When everything fits, a text view shrunk on an earlier pass returns to WRAP_CONTENT.
            // If it then overflows again, it is fixed to the inner width minus the other children:
            // inner 300 with others totalling 210 gives 90.
            if (maxTextView != null) {
                if (maxTextView.getLayoutParams().width != LayoutParams.WRAP_CONTENT) {
                    maxTextView.getLayoutParams().width = LayoutParams.WRAP_CONTENT;
                    measureChild(maxTextView, widthMeasureSpec, heightMeasureSpec);
                    // If the text would overflow again at WRAP_CONTENT, keep it shrunk to the free width.
                    int fitWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight() - (totalWidth - maxTextWidth);
                    if (maxTextView.getMeasuredWidth() > fitWidth) {
                        maxTextView.getLayoutParams().width = fitWidth;
                        measureChild(maxTextView, widthMeasureSpec, heightMeasureSpec);
                    }
                }
            }
        }
    }

    @Override
    public void addView(View child) {
        checkChildId(child.getId());
        super.addView(child);
    }

    @Override
    public void addView(View child, int index) {
        checkChildId(child.getId());
        super.addView(child, index);
    }

    @Override
    public void addView(View view, LayoutParams params) {
        checkChildId(view.getId());
        super.addView(view, params);
    }

    @Override
    public void addView(View view, int index, LayoutParams params) {
        checkChildId(view.getId());
        super.addView(view, index, params);
    }

    private void checkChildId(int id) {
        for (int i = 0; i < headerIds.length; i++) {
            if (id == headerIds[i]) {
                return;
            }
        }
        // The id check is skipped in the layout editor's preview, so unknown children only fail at
        // runtime.
        if (!isInEditMode()) {
            throw new IllegalStateException("Only following ids are allowed in header layout: "
                    + header_label + ","
                    + header_right + ","
                    + header_to_left_of_label + ","
                    + header_to_right_of_label);
        }
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        // Margin parameters let onLayout read the bulletin's right margin from inflated children.
        return new ViewGroup.MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new ViewGroup.MarginLayoutParams(p);
    }

    private boolean alignCenter = false;

    /**
     * The six accepted child ids; shrinkTextToFit also walks this list to total the visible
     * widths.
     */
    private static final int headerIds[] = {
            header_label,
            header_right,
            header_left,
            header_to_left_of_label,
            header_to_right_of_label,
            bulletin_indicator
    };

    private static final int layoutId = window_header_layout;
}
