/*
 * Draws one line of text over a progress bar, centred or placed at a left padding, and starts at
 * half progress. setText and onDraw are synchronized on the view, so a draw always sees one
 * consistent text value.
 */
package atws.shared.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import app.LogUtils;
import app.color.Color2;
import atws.shared.AppResources;
import atws.shared.lang.ResourceLookup;

public class TextProgressBar extends ProgressBar {

    private String text = "";
    /**
     * The text size comes from a dimension resource and is already in pixels.
     */
    private float textSize = ResourceLookup.getDimensionPixels(AppResources.DimenRes.text_progress_font_size);
    private int textStyle = Typeface.NORMAL;

    private final Paint textPaint = new Paint();
    private final Rect textBounds = new Rect();
    private int textColor = Color2.WHITE;
    private boolean centerText = true;

    public TextProgressBar(Context context) {
        super(context);
        // Progress is fixed at 50 here, and the shown text comes only from setText.
        setProgress(50);
        text = "Please m_wait while connecting";
    }

    public TextProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setProgress(50);
        text = "Please m_wait while connecting";
    }

    public TextProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setProgress(50);
        text = "Please m_wait while connecting";
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        textPaint.setAntiAlias(true);
        textPaint.setColor(textColor);
        textPaint.setTextSize(textSize);
        // The null family name selects the default typeface in the chosen style.
        textPaint.setTypeface(Typeface.create((String) null, textStyle));

        // The bounds are measured on each draw, so changes to text, size or style show up at once.
        textPaint.getTextBounds(text, 0, text.length(), textBounds);
        int x = ResourceLookup.getDimensionPixels(AppResources.DimenRes.text_progress_left_padding);
        if (centerText) {
            // Centring subtracts the text's own centre, so the bounds' left offset is included.
            // For example, width 400 and bounds centre 80 give x = 120.
            x = getWidth() / 2 - textBounds.centerX();
        }
        // Bounds above the baseline are negative, so this baseline puts the text's vertical centre
        // on the view's middle. For example, height 40 and bounds -20..4 give centerY -8 and y =
        // 28.
        int y = getHeight() / 2 - textBounds.centerY();
        canvas.drawText(text, x, y, textPaint);
    }

    public synchronized void setText(String text) {
        this.text = LogUtils.isEmptyText(text) ? "" : text;
        // postInvalidate is used instead of invalidate, so setText can be called from a thread
        // other than the UI thread.
        postInvalidate();
    }
}
