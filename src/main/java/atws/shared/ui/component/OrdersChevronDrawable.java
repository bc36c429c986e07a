/*
 * Draws a tinted orders toolbar icon with a small chevron above it, both scaled from the
 * drawable's current bounds. The setBounds overrides cache left, top, width and height, and draw
 * uses them to place the icon in the lower part and the chevron at the top centre. Alpha and
 * colour filters are forwarded to both children. setExpanded flips the chevron direction and
 * requests a redraw.
 */
package atws.shared.ui.component;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import atws.shared.AppResources;
import atws.shared.lang.ResourceLookup;

public class OrdersChevronDrawable extends Drawable {

    private boolean pointDown = false;
    /**
     * The gray colour is read once at construction and is shared by the icon, through a multiply
     * filter, and by the chevron.
     */
    private final int tint = ResourceLookup.getColor(AppResources.ColorRes.GRAY);

    private ChevronDrawable arrow;
    private Drawable icon;
    private int top;
    private int left;
    private int height;
    private int width;

    public OrdersChevronDrawable() {
        initDrawables();
    }

    private void initDrawables() {
        icon = ResourceLookup.getDrawable(AppResources.DrawableRes.tws_toolbar_orders);
        // mutate gives the icon its own drawable state, so the filter does not tint other users of
        // the same resource.
        icon.mutate();
        icon.setColorFilter(new PorterDuffColorFilter(tint, PorterDuff.Mode.MULTIPLY));

        arrow = new ChevronDrawable();
        arrow.setThickness(ResourceLookup.getDimensionPixels(AppResources.DimenRes.preview_chevron_thickness));
        arrow.setColor(tint);
    }

    @Override
    public void draw(Canvas canvas) {
        drawIcon(canvas);
        drawArrow(canvas);
    }

    @Override
    public void setAlpha(int alpha) {
        icon.setAlpha(alpha);
        arrow.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter x) {
        // A filter set here replaces the initial multiply tint on the icon.
        icon.setColorFilter(x);
        arrow.setColorFilter(x);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }

    private void drawArrow(Canvas canvas) {
        // The chevron box is one third of the width and the top eighth of the height; for 48x48
        // bounds at the origin it spans x 16..32 and y 0..6.
        final int wid = width / 6;
        final int hgt = height / 16;
        final int halfWidth = width / 2;
        final int halfHeight = height / 16;
        arrow.setDirection(pointDown ? ChevronDrawable.ChevronDirection.DOWN : ChevronDrawable.ChevronDirection.UP);
        arrow.setBounds(left + halfWidth - wid, top + halfHeight - hgt, left + halfWidth + wid, top + halfHeight + hgt);
        arrow.draw(canvas);
    }

    private void drawIcon(Canvas canvas) {
        // The icon fills five sixths of the width and the lower seven eighths of the height, below
        // the chevron; for 48x48 it spans x 4..44 and y 6..48.
        final int wid = width * 5 / 12;
        final int hgt = height * 7 / 16;
        final int halfWidth = width / 2;
        final int halfHeight = height * 9 / 16;
        icon.setBounds(left + halfWidth - wid, top + halfHeight - hgt, left + halfWidth + wid, top + halfHeight + hgt);
        icon.draw(canvas);
    }

    /**
     * Does not redraw; setExpanded also invalidates.
     */
    public void setPointDown(boolean pointDown) {
        this.pointDown = pointDown;
    }

    /**
     * The chevron points down while the content it opens is shown, and the drawable is redrawn.
     */
    public void setExpanded(boolean expanded) {
        setPointDown(expanded);
        invalidateSelf();
    }

    @Override
    public void setBounds(final Rect bounds) {
        super.setBounds(bounds);
        updateBounds(bounds.left, bounds.top, bounds.right, bounds.bottom);
    }

    @Override
    public void setBounds(final int left, final int top, final int right, final int bottom) {
        super.setBounds(left, top, right, bottom);
        updateBounds(left, top, right, bottom);
    }

    /**
     * draw reads only these cached values, never getBounds().
     */
    private void updateBounds(int left, int top, int right, int bottom) {
        this.height = bottom - top;
        this.width = right - left;
        this.top = top;
        this.left = left;
    }
}
