package atws.shared.fyi;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

/**
 * Paints the badge of the notification button: the text in a rounded rectangle of the given
 * color.
 */
public class FyiBadgePainter {

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint badgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF badge = new RectF();
    private final int padding;
    private String text = "";
    private boolean enabled;

    public FyiBadgePainter(int textSize) {
        textPaint.setTextSize(textSize);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setColor(0xFFFFFFFF);
        textPaint.setTextAlign(Paint.Align.LEFT);
        padding = Math.max(1, textSize / 4);
    }

    /** A disabled painter draws the badge even without text (used by the layout editor). */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Sets the text and measures it into bounds.
     */
    public void setText(Rect bounds, String text) {
        this.text = text == null ? "" : text;
        textPaint.getTextBounds(this.text, 0, this.text.length(), bounds);
    }

    /**
     * @param textHeight height of the measured text
     * @param left left edge of the badge
     * @param top top edge of the badge
     * @param color badge background color
     */
    public void draw(Canvas canvas, int textHeight, int left, int top, int color) {
        if (text.length() == 0 && !enabled) {
            return;
        }
        float textWidth = textPaint.measureText(text);
        float height = textHeight + 2 * padding;
        float width = Math.max(height, textWidth + 2 * padding);
        badge.set(left, top, left + width, top + height);
        badgePaint.setColor(color);
        float radius = height / 2;
        canvas.drawRoundRect(badge, radius, radius, badgePaint);
        if (text.length() > 0) {
            canvas.drawText(text, left + (width - textWidth) / 2, top + padding + textHeight, textPaint);
        }
    }
}
