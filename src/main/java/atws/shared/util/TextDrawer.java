/*
 * Draws one line of text in a box of the given width, moving x and y according to the gravity's
 * horizontal bits (mask 7) and vertical bits (mask 0x38) before calling Canvas.drawText.
 */
package atws.shared.util;

import android.graphics.Canvas;
import android.graphics.Paint;

public class TextDrawer {

    public static void drawAlignedText(Canvas canvas, Paint textPaint, String text, int gravity, float x, float y, int width) {

        // horizontal alignment bits
        int hGravity = gravity & 7;
        // Example: width 100 and text 40 wide give x+60 for code 5 and x+30 for code 6; any other
        // code leaves x unchanged.
        if (hGravity == 5) {
            x = x + width - textPaint.measureText(text);
        } else if (hGravity == 6) {
            x = x + (width - textPaint.measureText(text)) / 2;
        }

        // vertical alignment bits
        int vGravity = gravity & 0x38;
        // Code 40 moves the baseline up by the full text height (descent minus ascent), and code
        // 32 by half of it.
        if (vGravity == 40) {
            y = y - (textPaint.descent() - textPaint.ascent());
        } else if (vGravity == 32) {
            y = y - (textPaint.descent() - textPaint.ascent()) / 2;
        }

        // The paint is left with anti-aliasing on after the call.
        textPaint.setAntiAlias(true);
        canvas.drawText(text, x, y, textPaint);
        textPaint.setAntiAlias(true);
    }
}
