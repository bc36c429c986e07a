/*
 * Text view that can draw a colored line under its first line of text; the line appears once the
 * underline color is set to a nonzero value.
 */
package atws.shared.ui.table;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.util.AttributeSet;

public class UnderlinedTextView extends AdjustableTextView {
    private int m_underlineColor = 0;

    public UnderlinedTextView(Context context) { super(context); }
    public UnderlinedTextView(Context context, AttributeSet attrs) { super(context, attrs); }
    public UnderlinedTextView(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }
    public void setUnderlineColor(int color) { m_underlineColor = color; }

    @Override
    public void draw(Canvas canvas) {
        // A color of 0 turns the underline off. A new paint is built on each draw.
        if (m_underlineColor != 0) {
            Paint paint = new Paint();
            paint.setStrokeWidth(2.0f);
            paint.setColor(m_underlineColor);

            Rect bounds = new Rect();
            int baseline = getLineBounds(0, bounds);
            // The line sits 15% of a line height below the first baseline; for example, baseline
            // 40 and line height 20 put it at 43.
            float y = baseline + getLineHeight() * 0.15f;

            Layout layout = getLayout();
            // Before layout there is no Layout, so nothing is underlined on that pass.
            if (layout != null) {
                float x0 = layout.getLineLeft(0);
                float x1 = layout.getLineRight(0);
                canvas.drawLine(getPaddingLeft() + x0, y, getPaddingLeft() + x1, y, paint);
            }
        }
        // The line is drawn before the text, so the text paints over it where they overlap.
        super.draw(canvas);
    }
}
