/*
 * Background for a section's fixed row: a solid rectangle in the background color, with a right
 * triangle in the corner color over its top-left corner. The triangle's two legs are the section
 * corner size dimension. Both shapes share one anti-aliased paint whose color is switched before
 * each shape is drawn. The corner path is built once, in the constructor.
 */
package atws.activity.partitions;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import atws.app.R;
import atws.shared.lang.ResourceLookup;

public class SectionBackgroundDrawable extends Drawable {
    /**
     * Resolved once when the class loads, so every instance shares the same corner size.
     */
    private static final int cornerSize = ResourceLookup.getDimensionPixels( R.dimen.models_section_corner_size );
    private final Paint paint;
    private final int backgroundColor;
    private final int cornerColor;
    private final Path path;

    public SectionBackgroundDrawable( int backgroundColor, int cornerColor ) {
        this.backgroundColor = backgroundColor;
        this.cornerColor = cornerColor;
        this.paint = new Paint( Paint.ANTI_ALIAS_FLAG );

        path = new Path();
        path.moveTo( 0, 0 );
        path.lineTo( cornerSize, 0 );
        path.lineTo( 0, cornerSize );
        path.close();
    }

    @Override
    public void draw( Canvas canvas ) {
        Rect b = getBounds();
        // The rectangle starts at the origin and runs to the right and bottom edges, so bounds
        // with a nonzero left or top still fill from 0, 0.
        final int width = b.right;
        final int height = b.bottom;

        paint.setColor( backgroundColor );
        canvas.drawRect( 0, 0, width, height, paint );

        paint.setColor( cornerColor );
        canvas.drawPath( path, paint );
    }

    @Override
    public void setAlpha( int alpha ) {
        // A redraw is requested only when the alpha actually changes.
        if ( alpha != paint.getAlpha() ) {
            paint.setAlpha( alpha );
            invalidateSelf();
        }
    }

    @Override
    public void setColorFilter( ColorFilter colorFilter ) {
        paint.setColorFilter( colorFilter );
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.OPAQUE;
    }
}
