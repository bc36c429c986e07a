/*
 * Paints a solid, anti-aliased triangle that fills the drawable bounds. Its tip points in the
 * chosen direction and its base lies along the opposite edge. Direction and colour are plain
 * fields that are only read when draw runs.
 */
package atws.shared.ui.component;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class TriangleDrawable extends Drawable {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    /**
     * The defaults give a red triangle pointing down.
     */
    private Direction direction = Direction.SOUTH;
    private int color = Color.RED;

    public enum Direction {
        SOUTH, NORTH, WEST, EAST
    }

    public TriangleDrawable() {
    }

    public TriangleDrawable(int color) {
        this.color = color;
    }

    public void setDirection(Direction direction) {
        this.direction = direction;
    }

    public void setColor(int color) {
        this.color = color;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        int w = bounds.width();
        int h = bounds.height();
        // The path is reused between draws, so it is cleared before the new outline is added.
        path.reset();
        switch (direction) {
            case SOUTH:
                path.moveTo(bounds.left, bounds.top);
                path.lineTo(bounds.right, bounds.top);
                // Example: bounds 0,0 to 10,8 give corners (0,0), (10,0) and (5,8). An odd width
                // such as 11 still puts the tip at 5, since w / 2 is integer division.
                path.lineTo(bounds.left + w / 2, bounds.bottom);
                break;
            case NORTH:
                path.moveTo(bounds.left + w / 2, bounds.top);
                path.lineTo(bounds.right, bounds.bottom);
                path.lineTo(bounds.left, bounds.bottom);
                break;
            case EAST:
                path.moveTo(bounds.left, bounds.top);
                path.lineTo(bounds.right, bounds.top + h / 2);
                path.lineTo(bounds.left, bounds.bottom);
                break;
            case WEST:
                path.moveTo(bounds.left, bounds.top + h / 2);
                path.lineTo(bounds.right, bounds.top);
                path.lineTo(bounds.right, bounds.bottom);
                break;
        }
        path.close();
        paint.setColor(color);
        canvas.drawPath(path, paint);
    }

    /**
     * Alpha is not applied; transparency comes only from the colour's own alpha.
     */
    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }

    @Override
    public int getOpacity() {
        // Areas of the bounds outside the triangle are not painted, so the drawable
        // reports itself as translucent.
        return PixelFormat.TRANSLUCENT;
    }
}
