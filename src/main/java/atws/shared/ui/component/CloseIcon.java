/*
 * Draws an X as two diagonal lines, grey by default, with the icon_color attribute able to
 * override the colour. Constructors with attributes read them before the paint is set up, so the
 * overridden colour is the one painted.
 */
package atws.shared.ui.component;

import android.content.Context;
import android.content.res.Resources.Theme;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import app.LogUtils;

import atws.shared.AppResources;
import atws.shared.lang.ResourceLookup;
import atws.shared.util.ViewUtils;

public class CloseIcon extends View {

    private Paint paint;
    /**
     * Subtracted from the measured width and height, so the lines stop short of the right and
     * bottom edges.
     */
    private final float gap;
    private int iconColor;

    /**
     * No attributes here, so the paint is set up directly with the default grey.
     */
    public CloseIcon(Context context) {
        super(context);
        paint = new Paint();
        gap = getResources().getDimension(AppResources.DimenRes.component_gap);
        iconColor = ResourceLookup.getColor(AppResources.ColorRes.GRAY);
        initPaint();
    }

    public CloseIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint();
        gap = getResources().getDimension(AppResources.DimenRes.component_gap);
        iconColor = ResourceLookup.getColor(AppResources.ColorRes.GRAY);
        init(context, attrs);
    }

    public CloseIcon(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        paint = new Paint();
        gap = getResources().getDimension(AppResources.DimenRes.component_gap);
        iconColor = ResourceLookup.getColor(AppResources.ColorRes.GRAY);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        loadAttributes(context, attrs);
        initPaint();
    }

    private void initPaint() {
        paint.setColor(iconColor);
        // Stroke width in pixels, not scaled for screen density.
        paint.setStrokeWidth(2.0f);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!isInEditMode()) {
            // The parent and the offsets go to ViewUtils.expandTouchArea; this is skipped in the
            // layout editor's preview mode.
            ViewUtils.expandTouchArea(this, (View) getParent(), -5, -15, 5, 15);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Example: a 40x40 view with a gap of 8 draws (0,0)-(32,32) and (32,0)-(0,32).
        float height = getMeasuredHeight() - gap;
        float width = getMeasuredWidth() - gap;
        canvas.drawLine(0, 0, width, height, paint);
        canvas.drawLine(width, 0, 0, height, paint);
    }

    private void loadAttributes(Context context, AttributeSet attrs) {
        Theme theme = context.getTheme();
        TypedArray typedArray = theme.obtainStyledAttributes(attrs, AppResources.StyleableIds.CloseIcon, 0, 0);
        try {
            applyAttributes(typedArray);
        } catch (Exception e) {
            LogUtils.logException(e);
        } finally {
            typedArray.recycle();
        }
    }

    /**
     * Protected, so subclasses can read more attributes. A missing icon_color keeps the grey set
     * in the constructor.
     */
    protected void applyAttributes(TypedArray typedArray) {
        iconColor = typedArray.getColor(AppResources.StyleableIds.CloseIcon_icon_color, iconColor);
    }

}
