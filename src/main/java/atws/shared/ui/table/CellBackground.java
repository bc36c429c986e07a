package atws.shared.ui.table;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Gravity;
import android.widget.TextView;
import atws.shared.ui.AbstractDrawable;

/**
 * Draws a filled rectangle behind the text, shrunk to the text width.
 */
public class CellBackground extends AbstractDrawable {
    public interface BackgroundHost {
        float getTextWidth();

        TextView getTextViewForBg();
    }

    /**
     * A text view that keeps its text size and gives the width of its text for the background.
     */
    public interface FixedTextSizeProvider extends BackgroundHost {
    }

    private final BackgroundHost host;
    private final Rect padding = new Rect();
    private int inset;

    public CellBackground(BackgroundHost host) {
        this.host = host;
    }

    public void setInset(int inset) {
        this.inset = inset;
    }

    @Override
    public void draw(Canvas canvas) {
        // Here inset is an ARGB color rather than a size; 0 means no background is drawn.
        if (inset != 0) {
            copyBounds(padding);
            if (host != null && host.getTextViewForBg() != null) {
                final TextView tv = host.getTextViewForBg();
                padding.right -= tv.getPaddingRight();
                padding.left += tv.getPaddingLeft();
                padding.bottom -= tv.getPaddingBottom();
                padding.top += tv.getPaddingTop();
                if ((tv.getGravity() & Gravity.RIGHT) == Gravity.RIGHT) {
                    // With right gravity the fill starts one text width left of the right padding
                    // edge, clamped at 0. For example, right 100 and text 30 give left 70.
                    padding.left = Math.max((int)(padding.right - host.getTextWidth()), 0);
                } else if ((tv.getGravity() & Gravity.LEFT) == Gravity.LEFT) {
                    final float spareWidth = padding.right - padding.left - host.getTextWidth();
                    // Evaluates to right minus (right minus left minus textWidth), so right becomes
                    // the left padding edge plus the text width.
                    padding.right = Math.max((int)(padding.right - spareWidth), 0);
                }
            }
            paint.setColor(inset);
            canvas.drawRect(padding, paint);
        }
    }
}
