package atws.shared.activity.booktrader;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;

import atws.shared.AppResources;
import atws.shared.ui.AbstractDrawable;
import atws.shared.util.ViewUtils;

/**
 * Background drawable for a row in the book trader mode.
 */
public class BorderDrawable extends AbstractDrawable {
    private int fillColor;
    private int lineColor;

    /**
     * Creates a new border drawable for the given Android context.
     */
    public BorderDrawable(final Context ctx) {
        lineColor = ViewUtils.resolveColor(ctx, AppResources.ColorIds.rules_gray);
    }

    @Override
    public void draw(final Canvas canvas) {
        final Rect b = getBounds();
        paint.setColor(fillColor);
        canvas.drawRect(b, paint);
        final int y = b.bottom - 1;
        final int x = b.right - 1;
        // left, bottom and right border lines
        paint.setColor(lineColor);
        // The top edge is left open. The right line runs the full height, from the bottom to row
        // 0.
        final float pts[] = new float[]{
                0, 0, 0, y,
                0, y, x, y,
                x, b.bottom, x, 0
        };
        canvas.drawLines(pts, paint);
    }

    public void setFillColor(final int res) {
        fillColor = res;
    }
}
