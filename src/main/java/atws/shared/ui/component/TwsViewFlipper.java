/*
 * Keeps a ViewFlipper from measuring its hidden children, so the flipper is sized by its shown
 * child, and guards two lifecycle steps. An IllegalArgumentException thrown while detaching is
 * caught and answered by stopping the automatic flipping; a running animation is cleared before
 * the state is saved.
 */
package atws.shared.ui.component;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.widget.ViewFlipper;

public class TwsViewFlipper extends ViewFlipper {

    public TwsViewFlipper(Context context) {
        super(context);
        // Measuring only children that are not GONE sizes the flipper to the displayed child
        // instead of the largest one.
        setMeasureAllChildren(false);
    }
    
    public TwsViewFlipper(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMeasureAllChildren(false);
    }
    
    /** Additional error handling for onDetachedFromWindow method. **/
    @Override
    protected void onDetachedFromWindow() {
        try {
            super.onDetachedFromWindow();
        } catch (IllegalArgumentException e) {
            // Stops automatic flipping even when the superclass detach failed part way.
            stopFlipping();
        }
    }

    /** Additional error handling for onSaveInstanceState. **/
    @Override
    protected Parcelable onSaveInstanceState() {
        // Stop the animation if it's running
        if (getAnimation() != null) {
            clearAnimation();
        }

        return super.onSaveInstanceState();
    }
}
