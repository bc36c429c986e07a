/*
 * A text cell whose view, when it is a FixedColumnTextView, keeps a fixed font size and a width
 * given as a percentage of the row. The static helpers apply the same settings to any text view
 * and all make the same call. setWidth changes the width later.
 */
package atws.shared.ui.table;

import android.view.View;
import android.widget.TextView;

import app.LogUtils;

public abstract class FixedWidthColumn extends TextCell {

    public FixedWidthColumn( View view, int column, int width ) {
        super( view, column );
        applyTextSize( view, width, getFontSize(), getTextView() );
    }

    public static void applyTextSize( View parent, int width, float fontSize, TextView view ) {
        // Other views and an unset width leave the view untouched; a parent that is a
        // CountProvider also becomes the view's measure source.
        if ( view instanceof FixedColumnTextView && !LogUtils.isUnset( width ) ) {
            final FixedColumnTextView c = (FixedColumnTextView)view;
            c.setFixedTextSize( fontSize );
            c.setWidthPercent( width );
            if ( parent instanceof CountProvider ) {
                c.setMeasureSource( (CountProvider) parent );
            }
        }
    }

    public static void apply( View parent, int width, float fontSize, TextView view ) {
        applyTextSize( parent, width, fontSize, view );
    }

    public static void adjustTextSize( View parent, int width, float fontSize, TextView view ) {
        applyTextSize( parent, width, fontSize, view );
    }

    public static void fitTextSize( View parent, int width, float fontSize, TextView view ) {
        applyTextSize( parent, width, fontSize, view );
    }

    /**
     * The text size the column keeps: the one the cell's layout gave.
     */
    protected float getFontSize() {
        return getDefaultTextSize();
    }

    public void setFixedWidth( int width ) {
        setWidth( width );
    }

    public void setWidth( int width ) {
        final TextView textView = getTextView();
        // Views of another type ignore the width.
        if ( textView instanceof FixedColumnTextView )
            ((FixedColumnTextView)textView).setFixedWidth( width );
    }
}
