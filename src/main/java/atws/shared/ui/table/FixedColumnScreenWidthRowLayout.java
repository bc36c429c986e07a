/*
 * A FrameLayout subclass that only forwards the three standard view constructors and adds no
 * measuring, layout or drawing of its own.
 */
package atws.shared.ui.table;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class FixedColumnScreenWidthRowLayout extends FrameLayout {
    public FixedColumnScreenWidthRowLayout(Context context) {
        super(context);
    }

    public FixedColumnScreenWidthRowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FixedColumnScreenWidthRowLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
