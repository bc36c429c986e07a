/*
 * Draws a ChevronDrawable inside the view's padding. init reads direction, colour, thickness and
 * inset from XML attributes, and setDirection can change the direction later. onDraw pushes the
 * stored values into the drawable on each draw. The bounds rectangle is created once and then
 * resized in onSizeChanged.
 */
package atws.shared.ui.component;

import android.content.Context;
import android.content.res.Resources.Theme;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import app.LogUtils;

import atws.shared.AppResources;

/**
 * View for drawing a chevron.
 */
public class ChevronView extends View {

    private ChevronDrawable.Direction direction;
    private int color;
    private int thickness;
    private ChevronDrawable chevron;
    private Rect bounds;
    private boolean innerBounds = true;

    public ChevronView(Context context) {
        super(context);
        init(context, null);
    }

    public ChevronView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    public ChevronView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public void setDirection(ChevronDrawable.Direction direction) {
        this.direction = direction;
        chevron.setDirection(direction);
        invalidate();
    }

    private void init(Context context, AttributeSet attrs) {
        chevron = new ChevronDrawable(context);

        // Without attrs, colour and thickness stay 0 and direction stays null, so onDraw keeps the
        // drawable's own values; innerBounds stays true.
        if (attrs != null) {
            Theme theme = context.getTheme();
            TypedArray typedArray = theme.obtainStyledAttributes(attrs, AppResources.StyleableIds.ChevronView, 0, 0);
            try {
                // The attribute's integer indexes Direction.values(), so 0 picks the first
                // constant and the attribute values must follow the enum order. A bad value lands
                // in the catch block and is logged.
                direction = ChevronDrawable.Direction.values()[typedArray.getInt(AppResources.StyleableIds.ChevronView_direction, 0)];
                color = typedArray.getColor(AppResources.StyleableIds.ChevronView_chevron_color, Color.GREEN);
                thickness = typedArray.getDimensionPixelOffset(AppResources.StyleableIds.ChevronView_chevron_thickness, 0);
                innerBounds = typedArray.getBoolean(AppResources.StyleableIds.ChevronView_chevron_inner_bounds, true);
            } catch (Exception e) {
                LogUtils.logException(e);
            } finally {
                typedArray.recycle();
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Zero means unset: a zero colour or thickness never overrides the drawable's own value.
        // Every constructor runs init, so chevron is always created before setDirection or
        // onDraw is called.
        if (color != 0)
            chevron.setColor(color);

        if (thickness != 0)
            chevron.setThickness(thickness);

        if (direction != null)
            chevron.setDirection(direction);

        chevron.setInset(innerBounds);

        // Before layout, getWidth and getHeight can be 0, which gives a rectangle with no area.
        if (bounds == null) {
            // try to create bounds if view's measured size is specified  
            bounds = createBounds(getWidth(), getHeight());
        }

        chevron.setBounds(bounds);
        chevron.draw(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (bounds == null) {
            // view's measured bounds are specified - create bounds for drawable
            bounds = createBounds(w, h);
        } else {
            // bounds are already created - just update bounds for drawable
            bounds.set(getPaddingLeft(), getPaddingTop(), w - getPaddingRight(), h - getPaddingBottom());
        }
    }

    /**
     * Example: width 100, height 60 and 10 px padding on every side give Rect(10, 10, 90, 50).
     */
    private Rect createBounds(int width, int height) {
        return new Rect(getPaddingLeft(), getPaddingTop(), width - getPaddingRight(), height - getPaddingBottom());
    }
}
