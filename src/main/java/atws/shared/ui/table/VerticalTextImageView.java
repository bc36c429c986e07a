/*
 * Image view that draws a text label on top of its image, rotated to run from bottom to top. Each
 * constructor reads the text, size, inset and color from XML attributes or resource defaults, then
 * sets up the paint and measures the text once. onDraw places the label along a vertical path
 * centered in the view.
 */
package atws.shared.ui.table;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import atws.shared.AppResources;
import atws.shared.lang.ResourceLookup;
import atws.shared.util.ViewUtils;

public class VerticalTextImageView extends AppCompatImageView {
    private float scrollInset;
    private float textWidth;
    private float textHeight;
    private float textSize;
    private String text;

    private final Paint paint = new Paint();
    private final Path path = new Path();
    private int textColor;

    public VerticalTextImageView(Context context) {
        super(context);
        // Without attributes the defaults are read, so initPaint has text to measure.
        readAttributes(context, null);
        initPaint();
    }

    public VerticalTextImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // readAttributes must run before initPaint, which uses the text, size and color that
        // readAttributes sets.
        readAttributes(context, attrs);
        initPaint();
    }

    public VerticalTextImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
        initPaint();
    }

    private void initPaint() {
        paint.setColor(textColor);
        paint.setTextSize(textSize);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);

        Rect bounds = new Rect();
        // The bounds are measured only here, so the text size used in onDraw stays fixed after
        // construction.
        paint.getTextBounds(text, 0, text.length(), bounds);
        textHeight = bounds.height();
        textWidth = bounds.width();
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        final TypedArray a = context.getTheme().obtainStyledAttributes(attrs, AppResources.StyleableIds.VerticalTextImageView, 0, 0);

        try {
            CharSequence textAttr = a.getText(AppResources.StyleableIds.VerticalTextImageView_text);
            // A missing text attribute falls back to the MORE string. Each dimension falls back to
            // a resource value and the color to a theme value.
            text = textAttr != null ? textAttr.toString() : ResourceLookup.getString(AppResources.StringRes.MORE);
            textSize = a.getDimension(AppResources.StyleableIds.VerticalTextImageView_textSize, ResourceLookup.getDimensionPixels(AppResources.DimenRes.extended_cd_more_button_font));
            scrollInset = a.getDimension(AppResources.StyleableIds.VerticalTextImageView_scrollInset, ResourceLookup.getDimensionPixels(AppResources.DimenRes.standart_scroll_inset));
            textColor = a.getInt(AppResources.StyleableIds.VerticalTextImageView_textColor, ViewUtils.getThemeColor(this, AppResources.ColorIds.secondary_text));
        } finally {
            // The typed array is recycled in finally so it is released even when reading an
            // attribute throws.
            a.recycle();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The text's height lies left of the upward path, so x is the right edge of a band
        // centered in the width minus the scroll inset. For example, width 100, inset 20 and text
        // height 10 give x 45, a band from 35 to 45 around 40.
        float xPosition = (((getWidth() - scrollInset - textHeight) / 2) + textHeight);
        int yPosition = getHeight() / 2;

        float textWidthHalf = textWidth / 2;

        path.reset();
        // The path runs upward from half the text width below the center to half above, so the
        // label is vertically centered and reads from bottom to top.
        path.moveTo(xPosition, yPosition + textWidthHalf);
        path.lineTo(xPosition, yPosition - textWidthHalf);

        canvas.drawTextOnPath(text, path, 0, 0, paint);
    }
}
