/*
 * Variant of ShrinkedLinearLayout that takes the excess width out of flexible children starting
 * from the rightmost one, instead of scaling them proportionally. It never shrinks a child below a
 * minimum width read from the min_child_width_dip attribute.
 */
package atws.shared.activity.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import atws.shared.AppResources.ColumnDimens;
import atws.shared.util.ViewUtils;

public class SymbolAddInfoLayout extends ShrinkedLinearLayout {

    /**
     * Minimum shrunk width; it stays a raw 10 pixels without attributes, otherwise it is the
     * attribute value (default 10) converted from dips.
     */
    private int minChildWidth = 10;

    public SymbolAddInfoLayout(Context context) {
        super(context);
    }

    public SymbolAddInfoLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(attrs);
    }

    public SymbolAddInfoLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadAttributes(attrs);
    }

    private void loadAttributes(AttributeSet attrs) {
        if (attrs != null) {
            float candidate = minChildWidth;
            int count = attrs.getAttributeCount();
            for (int i = 0; i < count; i++) {
                String name = SymbolAddInfoLayout.nullToEmpty(attrs.getAttributeName(i));
                if (name.equals("min_child_width_dip")) {
                    candidate = attrs.getAttributeFloatValue(i, candidate);
                }
            }
            // Converts dips to pixels rounded to the nearest pixel; e.g. 10 dip at density 2 gives
            // 20 px.
            minChildWidth = (int) (candidate * ViewUtils.getDensity() + 0.5f);
        }
    }

    private static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    @Override
    protected void applyScale(int heightMeasureSpec, int width, int visible, int consumed) {

        int childCount = getChildCount();

        // Excess to remove; the parent reaches applyScale only when visible < width, so it starts
        // positive, and consumed is not used.
        int remain = width - visible;

        for (int i = childCount - 1; i >= 0 ; i--) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;

            boolean wrapOrFill = isWrapOrFill(child.getLayoutParams().width);

            if (wrapOrFill) {
                int width2 = child.getMeasuredWidth();

                // Once the excess is used up, children further left lose any stale shrunk-width
                // tag.
                if (remain == 0) {
                    child.setTag(ColumnDimens.shrinked_width_key, null);
                } else {
                    // Each flexible child gives up as much as it can down to the minimum; e.g.
                    // excess 30, child 35 and minimum 20 give 20, leaving 15 for the next child to
                    // the left.
                    int o = Math.max(width2 - remain, minChildWidth);
                    child.setTag(ColumnDimens.shrinked_width_key, o);
                    child.measure(MeasureSpec.makeMeasureSpec(o, MeasureSpec.EXACTLY), heightMeasureSpec);
                    getBaselines().remove(i);
                    remain -= width2 - o;
                    // Scale 0 marks the layout as shrunk, so a later expandChildren clears the
                    // tags.
                    setScale(0);
                }
            }
        }
    }


}
