/*
 * Draws three dots centered across the view's width, one in the middle of each third of its
 * measured height. The dot color and radius are resolved in each constructor. In the layout editor
 * they come from Android resources, and at run time from app lookups. Outside the editor, the
 * touch area is enlarged within the parent once the view is attached. The static helpers find the
 * icon by id under a given view and set its visibility and clickability together.
 */
package atws.shared.ui.component;

import android.content.Context;
import android.graphics.Canvas;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import app.color.Color2;
import atws.shared.AppResources;
import atws.shared.lang.ResourceLookup;
import atws.shared.util.ViewUtils;

/**
 * A custom TextView to draw three vertical dots of config vertical ellipsis icon.
 */
public class VerticalEllipsisForConfig extends TextView {
    private int dotColor;
    private final float dotRadius;

    public VerticalEllipsisForConfig(Context context) {
        super(context);

        // In edit mode this holds a resource constant rather than a resolved color, but onDraw
        // applies the color only outside edit mode.
        dotColor = isInEditMode() ? AppResources.ColorRes.LIGHT_GRAY : Color2.LIGHT_GRAY;
        dotRadius = isInEditMode() ? getResources().getDimension(AppResources.DimenRes.vertical_ellipsis_dot_radius) : ResourceLookup.getDimension(AppResources.DimenRes.vertical_ellipsis_dot_radius);
    }

    public VerticalEllipsisForConfig(Context context, AttributeSet attrs) {
        super(context, attrs);

        dotColor = isInEditMode() ? AppResources.ColorRes.LIGHT_GRAY : Color2.LIGHT_GRAY;
        dotRadius = isInEditMode() ? getResources().getDimension(AppResources.DimenRes.vertical_ellipsis_dot_radius) : ResourceLookup.getDimension(AppResources.DimenRes.vertical_ellipsis_dot_radius);
    }

    public VerticalEllipsisForConfig(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        dotColor = isInEditMode() ? AppResources.ColorRes.LIGHT_GRAY : Color2.LIGHT_GRAY;
        dotRadius = isInEditMode() ? getResources().getDimension(AppResources.DimenRes.vertical_ellipsis_dot_radius) : ResourceLookup.getDimension(AppResources.DimenRes.vertical_ellipsis_dot_radius);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // ResourceLookup is not used in the layout editor, so the touch area is only enlarged at
        // run time.
        if (!isInEditMode()) {
            int gap = ResourceLookup.getDimensionPixels(AppResources.DimenRes.vertical_ellipsis_click_left_gap);
            ViewUtils.expandTouchArea(this, (View) getParent(), -5, -gap, 5, gap);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        TextPaint paint = getPaint();

        int height = getMeasuredHeight();
        int width = getMeasuredWidth();

        // In edit mode the dots keep the TextView's own paint color.
        if (!isInEditMode())
            paint.setColor(dotColor);

        // Example: height 30 gives unit 10 and dot centers at 5, 15 and 25. A radius of 5 fills
        // the whole unit (10 >= 10), so it shrinks to 4 and the dots do not touch.
        float unit = height / 3f;
        float r = dotRadius;
        if (r * 2 >= unit) {
            r -= 1;
        }

        canvas.drawCircle(width / 2f, unit / 2f, r, paint);
        canvas.drawCircle(width / 2f, height / 2f, r, paint);
        canvas.drawCircle(width / 2f, height - unit / 2f, r, paint);
    }

    public static void setEllipsisIconVisible(View cell, boolean visible) {
        // A null cell, or one without the icon, makes this a no-op.
        View ellipsisIcon = cell != null ? cell.findViewById(AppResources.ViewIds.vertical_ellipsis_icon_id) : null;
        if (ellipsisIcon != null) {
            // GONE removes the icon from layout, and clickability follows the same flag so a
            // hidden icon takes no clicks.
            ellipsisIcon.setVisibility(visible ? View.VISIBLE : View.GONE);
            ellipsisIcon.setClickable(visible);
        }
    }

    public static void setEllipsisVisible(View root, boolean visible) {
        setEllipsisIconVisible(root, visible);
    }

    /**
     * Shows the config icon of the window when it has configurable items.
     */
    public static void setup(View root, boolean hasConfigurableItems) {
        setEllipsisIconVisible(root, hasConfigurableItems);
    }
}
