/*
 * Paints two tones inside the canvas clip bounds instead of getBounds. The lower half is filled
 * with topColor. The upper half gets a gradient from topColor at the middle to bottomColor at the
 * top edge, because BOTTOM_TOP places the first color at the bottom. A new GradientDrawable is
 * built on each draw. Alpha and color filter calls have no effect.
 */
package atws.shared.ui.component;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

public class TwoToneGradientDrawable extends Drawable {

    private final int[] gradientColors;
    private final int topColor;
    private final int bottomColor;

    private final Rect clipBounds = new Rect();
    private final Paint paint = new Paint();


    public TwoToneGradientDrawable(int topColor, int bottomColor) {
        this.topColor = topColor;
        this.bottomColor = bottomColor;
        gradientColors =  new int[]{this.topColor, this.bottomColor};
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.getClipBounds(clipBounds);
        // Example: clip top 10 and bottom 50 give a split at 30.
        int hSplit = clipBounds.top + (clipBounds.bottom - clipBounds.top) / 2;
        paint.setColor(topColor);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(clipBounds.left, hSplit, clipBounds.right, clipBounds.bottom, paint);

        GradientDrawable bottomGradient = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, gradientColors);
        bottomGradient.setBounds(clipBounds.left, clipBounds.top, clipBounds.right, hSplit);
        bottomGradient.draw(canvas);
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }

    @Override
    public int getOpacity() {
        return 255;
    }
}
