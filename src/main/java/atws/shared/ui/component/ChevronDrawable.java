/*
 * Draws a chevron as a two-segment stroked path inside the drawable's bounds, pointing left,
 * right, up or down. Color and stroke thickness come from ResourceLookup when it is initialized,
 * otherwise from the given Context. Direction is set in code or by a "direction" attribute during
 * XML inflation. Each draw recomputes the three path points from the current bounds, so setter
 * changes appear on the next draw.
 */
package atws.shared.ui.component;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;

import java.io.IOException;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import atws.shared.R;
import atws.shared.lang.ResourceLookup;
import atws.shared.ui.AbstractDrawable;

public class ChevronDrawable extends AbstractDrawable {
    /**
     * Bounds, path and paint are reused across draws; each draw overwrites or resets them before
     * use.
     */
    private final Rect bounds = new Rect();
    private final Path path = new Path();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Which way the chevron's tip faces; the XML "direction" attribute matches these names
     * case-insensitively.
     */
    public static enum Direction { 
        LEFT, 
        RIGHT,
        UP,
        DOWN
    }

    /**
     * The directions under the name some callers use.
     */
    public static final class ChevronDirection {
        public static final Direction LEFT = Direction.LEFT;
        public static final Direction RIGHT = Direction.RIGHT;
        public static final Direction UP = Direction.UP;
        public static final Direction DOWN = Direction.DOWN;

        private ChevronDirection() {
        }
    }

    private Direction direction = Direction.RIGHT;
    private int color;
    private int thickness;
    /**
     * When true, the chevron is pulled in by a quarter of the bounds along the axis it points,
     * leaving the other axis edge to edge.
     */
    private boolean useInset;
    
    public ChevronDrawable(Direction direction, Context ctx) {
        this.direction = direction;
        // ctx is read only when ResourceLookup is not initialized, so constructors that pass a
        // null Context need ResourceLookup ready first.
        this.color = ResourceLookup.isInitialized() ? ResourceLookup.getColor(R.color.chevron_color) : ctx.getResources().getColor(R.color.chevron_color);
        this.thickness = ResourceLookup.isInitialized() ? ResourceLookup.getDimensionPixels(R.dimen.chevron_arrow_thickness) : ctx.getResources().getDimensionPixelSize(R.dimen.chevron_arrow_thickness);
        this.useInset = true;
    }

    public ChevronDrawable() {
        this(Direction.RIGHT);
    }
    
    public ChevronDrawable(Context ctx) {
        this(Direction.RIGHT, ctx);
    }
    
    public ChevronDrawable(Direction direction) {
        this(direction, null);
    }
    
    public void setDirection(Direction direction) {
        this.direction = direction;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setThickness(int thickness) {
        this.thickness = thickness;
    }

    public void setInset(boolean useInset) {
        this.useInset = useInset;
    }
    
    @Override
    public void inflate(Resources r, XmlPullParser parser, AttributeSet attrs) throws XmlPullParserException, IOException {
        super.inflate(r, parser, attrs);
        // Only the "direction" attribute is read. Its value is upper-cased with an English locale
        // so "left" maps to LEFT on any device locale; an unknown name makes valueOf throw
        // IllegalArgumentException.
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            if ("direction".equalsIgnoreCase(attrs.getAttributeName(i))) {
                this.direction = Direction.valueOf(attrs.getAttributeValue(i).toUpperCase(Locale.ENGLISH));
            }
        }
    }
    
    @Override
    public void draw(Canvas canvas) {
        bounds.set(getBounds());
        float insetX = 0;
        float insetY = 0;
        // The insets use integer division before the float assignment, so a 10-pixel-wide bounds
        // gives insetX 2, not 2.5.
        if (useInset) {
            insetX = (bounds.right - bounds.left) / 4;
            insetY = (bounds.bottom - bounds.top) / 4;
        }
        float startX = 0;
        float startY = 0;
        float midX = 0;
        float midY = 0;
        float endX = 0;
        float endY = 0;
        // Start and end are the chevron's open ends and mid is its tip. e.g. RIGHT in bounds 0..20
        // by 0..20 with inset gives start (5,0), tip (15,10), end (5,20).
        switch(direction) {
            case DOWN:
                startX = bounds.left;
                startY = bounds.top + insetY;
                
                endX = bounds.right;
                endY = startY;
                
                // Integer division again, so an odd sum of edges rounds the midpoint down.
                midX = (bounds.left + bounds.right) / 2;
                midY = bounds.bottom - insetY;
                break;
            case UP:
                startX = bounds.left;
                startY = bounds.bottom - insetY;
                
                endX = bounds.right;
                endY = startY;
                
                midX = (bounds.left + bounds.right) / 2;
                midY = bounds.top + insetY;
                break;
            case LEFT:
                startX = bounds.right - insetX;
                startY = bounds.top;
                
                endX = startX;
                endY = bounds.bottom;
                
                midY = (bounds.top + bounds.bottom) / 2;
                midX = bounds.left + insetX;
                break;
            case RIGHT:
            default:
                startX = bounds.left + insetX;
                startY = bounds.top;
                
                endX = startX;
                endY = bounds.bottom;
                
                midY = (bounds.top + bounds.bottom) / 2;
                midX = bounds.right - insetX;
                break;
        }
        
        // Reset first so points from the previous draw are not appended to this one.
        path.reset();
        path.moveTo(startX, startY);
        path.lineTo(midX, midY);
        path.lineTo(endX, endY);
        
        paint.setColor(color);
        // Stroke style draws just the two lines rather than a filled triangle.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(thickness);
        
        canvas.drawPath(path, paint);
    }
}
