/*
 * Draws a "More" tab: on each draw it sizes the localized label, builds a closed outline from that
 * size, fills and strokes the outline, then draws the label rotated so it reads bottom to top. The
 * outline is a full-width lower block just tall enough for the label plus margins, joined to a
 * narrow strip along the right edge that runs up to the top. One Paint serves the fill, the stroke
 * and the text.
 */
package atws.activity.pdf;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import atws.app.R;

public class PdfMoreView extends View {
    private final Paint paint = new Paint();
    private int textSize;
    private Rect r = new Rect();
    private Path p = new Path();
    public static final int strokeColor = PdfChartView.rgb(0x4d, 0x4d, 0x4d);
    public static final int fillColor = PdfChartView.rgb(0x00, 0x00, 0x00);

    public PdfMoreView(Context context) {
        super(context);
        initPaint();
    }

    public PdfMoreView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public PdfMoreView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaint();
    }


    private void initPaint() {
        Resources resources = getResources();
        textSize = resources.getDimensionPixelSize(R.dimen.pdf_strategy_row_font_size_small);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(resources.getColor(R.color.GRAY));
        paint.setTextSize(textSize);
        paint.setAntiAlias(true);
        paint.setTextScaleX(1.2f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float density = getResources().getDisplayMetrics().density;
        float padx = 2.8f * density;
        // Inset of the 45-degree point on a circle of radius padx, about 0.29 of padx; it shapes
        // the rounded bottom-left corner and the cut top-left corner.
        float pady = padx - (float) (padx * Math.sqrt(0.5));
        int width = getWidth();
        int height = getHeight();
        float maxTextWidth = width * 0.53f;
        String more;
        if (isInEditMode()) {
            more = "More";
        } else {
            more = getResources().getString(R.string.MORE);
        }
        float maxTextHeight = height * 0.51f;
        shrinkTextToFit(maxTextHeight, maxTextWidth, more, r);
        // Swapped because the label is drawn rotated, so its text width runs vertically on screen.
        float textHeight = r.width();
        float textWidth = r.height();
        float toTextX = width * 0.28f;
        float toTextY = textWidth * 0.75f;
        // True only when shrinking stopped at the size floor without fitting; the margins above
        // and below the label then shrink to 76 percent.
        if (r.width() > maxTextHeight) {
            toTextY *= 0.76f;
        }
        float sy = height - (textHeight + 2 * toTextY);
        float sx = width - toTextX;
        p.reset();
        p.moveTo(width, height); // bottom right
        p.lineTo(padx, height); // bottom left
        p.quadTo(pady, height - pady, 0, height - padx); // left
        p.lineTo(0, sy + padx); // top
        p.lineTo(pady, sy + pady); // top left corner
        p.lineTo(padx, sy);
        p.lineTo(sx, sy);
        p.lineTo(sx, 0); // up to top edge
        p.lineTo(width, 0); // to right wall
        p.close();
        paint.setColor(fillColor);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(p, paint);

        paint.setColor(strokeColor);
        paint.setStyle(Paint.Style.STROKE);
        float sw = paint.getStrokeWidth();
        paint.setStrokeWidth(1.7f * density);
        canvas.drawPath(p, paint);
        paint.setStrokeWidth(sw);

        canvas.save();
        canvas.rotate(-90);
        // After the -90 rotation this point lands on screen at x = width/2 + textWidth/2 and y =
        // height - toTextY, so the label starts toTextY above the bottom and runs upward.
        canvas.drawText(more, -height + toTextY, width / 2 + textWidth / 2, paint);
        canvas.restore();
    }

    /**
     * Treats maxTextWidth as the text size and lowers it by one per recursive call until the
     * measured width fits within maxTextHeight or the size is 10 or less; a 100-pixel-wide view
     * starts at size 53.
     */
    protected void shrinkTextToFit(float maxTextHeight, float maxTextWidth, String text, Rect r) {
        paint.setTextSize(maxTextWidth);
        paint.getTextBounds(text, 0, text.length(), r);
        if (r.width() > maxTextHeight && maxTextWidth > 10) {
            shrinkTextToFit(maxTextHeight, maxTextWidth - 1, text, r);
        }
    }
}
