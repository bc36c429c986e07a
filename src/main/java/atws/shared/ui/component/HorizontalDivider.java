/*
 * Draws a horizontal rule through the view's vertical center with the view's text centered on it,
 * breaking the line around the text with a margin on each side. Sizes and colors come from app
 * resources read once at class load. onDraw replaces TextView's own text drawing, so the
 * TextView's text size and color settings do not affect the result.
 */
package atws.shared.ui.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

import atws.shared.AppResources;
import atws.shared.lang.ResourceLookup;

public class HorizontalDivider extends TextView {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final static float textMargin = ResourceLookup.getDimensionPixels(AppResources.DimenRes.horizontal_divider_text_margin);
    private final static float textSize = ResourceLookup.getDimensionPixels(AppResources.DimenRes.horizontal_divider_text_size);
    private final static float lineThickness = ResourceLookup.getDimensionPixels(AppResources.DimenRes.horizontal_divider_line_thickness);
    private final static int textColor = ResourceLookup.getColor(AppResources.ColorRes.horizontal_divider_text_color);
    private final static int lineColor = ResourceLookup.getColor(AppResources.ColorRes.horizontal_divider_line_color);

    public HorizontalDivider(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public HorizontalDivider(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HorizontalDivider(Context context) {
        super(context);
    }

    /**
     * Draw horizontal divider with centered text in the middle
     */
    @Override
    protected void onDraw(Canvas canvas) {
        final String text = getText().toString();
        // getMeasuredHeight() / 2 is integer division, so an odd height rounds down.
        final float baseline = getMeasuredHeight() / 2;
        final float textWidth = getMeasuredWidth();
        final float middlePoint = textWidth / 2;
        paint.setTextSize(textSize);
        final float textWidthHalf = paint.measureText(text) / 2;

        // draw line
        paint.setColor(lineColor);
        paint.setStrokeWidth(lineThickness);
        // With width 400, text 100 wide and a margin of 10, the left segment runs from 0 to 140
        // and the right one from 260 to 400, and the text occupies 150 to 250.
        canvas.drawLine(0, baseline, middlePoint - textWidthHalf - textMargin, baseline, paint);
        canvas.drawLine(textWidthHalf + middlePoint + textMargin, baseline, textWidth, baseline, paint);

        // draw text
        paint.setColor(textColor);
        // ascent is negative, so subtracting the mean of descent and ascent moves the baseline
        // down until the glyphs are vertically centered on the line.
        final float textBaseline = baseline - ((paint.descent() + paint.ascent()) / 2);
        canvas.drawText(text, middlePoint - textWidthHalf, textBaseline, paint);
    }
}
