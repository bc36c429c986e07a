/*
 * Paints the background of a bid or ask size cell. The left half takes one colour and the right
 * half another, a one-pixel rule runs along the bottom, and the row's mode name is drawn rotated
 * up the left edge. All colours and the text come from the ZoneRow.ModeLabel set through setRow.
 * draw reads that row without a null check, so setRow must be called before the first draw.
 */
package atws.shared.activity.booktrader;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;

import app.view.ZoneRow;
import atws.shared.AppResources;
import atws.shared.lang.ResourceLookup;
import atws.shared.ui.AbstractDrawable;
import atws.shared.util.ViewUtils;

public class BidAskBackgroundDrawable extends AbstractDrawable {

    private Paint.FontMetrics fontMetrics = new Paint.FontMetrics();

    private int lastHeight = Integer.MAX_VALUE;
    private String lastText = "";
    private int textX;
    private float textY;

    private int darkColor;
    private int primaryColor;
    private int rulesColor;
    private final static float TEXT_SIZE = ResourceLookup.getDimension(AppResources.DimenRes.dialog_text_size);

    private ZoneRow.ModeLabel row;
    private TextPaint paint;
    /** Draws the bottom rule, apart from the fill paint so the fill colour is left alone. */
    private final Paint linePaint = new Paint();

    public BidAskBackgroundDrawable(TextPaint paint, Context context) {
        this.paint = paint;
        primaryColor = ViewUtils.getAttrColor(context, AppResources.ColorIds.primary_text);
        // In a dark theme the rotated mode text uses a fixed light colour; otherwise it uses the
        // theme's primary text colour.
        darkColor = ViewUtils.isDarkTheme() ? ResourceLookup.getColor(AppResources.ColorRes.primary_text_light) : primaryColor;
        rulesColor = ViewUtils.getAttrColor(context, AppResources.ColorIds.rules_gray);
    }

    void setRow(ZoneRow.ModeLabel row) {
        this.row = row;
    }

    ZoneRow.ModeLabel getRow() {
        return row;
    }

    TextPaint getPaint() {
        return paint;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // The split sits at the horizontal centre: for a width of 100, side 0 fills 0–50 and side
        // 1 fills 50–100.
        final int right = (int) bounds.exactCenterX();
        paint.setColor(getColor(0));
        canvas.drawRect(0, 0, right, bounds.bottom, paint);
        paint.setColor(getColor(1));
        canvas.drawRect(right, 0, bounds.right, bounds.bottom, paint);
        linePaint.setColor(rulesColor);
        // One pixel above bounds.bottom, so the rule stays inside the drawable.
        final int y = bounds.bottom - 1;
        canvas.drawLine(0, y, bounds.right, y, linePaint);
        String text = row.getModeName();
        if (app.LogUtils.isNotEmpty(text)) {
            int height = bounds.height();
            if (lastHeight != height || app.LogUtils.sameText(lastText, text)) {
                layoutText(height, text);
            }
            paint.setColor(darkColor);
            canvas.save();
            // Rotating by -90 and shifting by -height makes the text run bottom to top along the
            // left edge, so its x position is measured along the cell's height.
            canvas.rotate(-90);
            canvas.translate(-height, 0);
            canvas.drawText(text, textX, textY, paint);
            canvas.restore();
        }
    }

    private void layoutText(int height, String text) {
        paint.setTextSize(TEXT_SIZE);
        // The text is shrunk to fit 95% of the height and then centred: for a height of 200 and a
        // measured width of 100, textX is 50.
        ViewUtils.fitTextSize(paint, text, (int) (height * 0.95));
        paint.getFontMetrics(fontMetrics);
        textX = (int) ((height - paint.measureText(text)) / 2);
        // The baseline is the text size minus the descent, which keeps the glyphs' bottom edge
        // inside the strip.
        textY = paint.getTextSize() - fontMetrics.descent;
    }

    /**
     * Side 0 uses readCode unless it is -1. Otherwise, and for side 1, it uses readFlags, or
     * readIndex when readFlags is -1. For example, readCode -1 and readFlags -1 give readIndex for
     * both halves.
     */
    private int getColor(int side) {
        int index = row.readCode();
        int code = row.readFlags();
        return (side != 0 || index == -1) ? (code != -1 ? code : row.readIndex()) : index;
    }
}
