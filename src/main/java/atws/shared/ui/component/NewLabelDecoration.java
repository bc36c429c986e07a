/*
 * Fills the view with a right-pointing triangle that runs from the top-left and bottom-left
 * corners to the middle of the right edge, in the simulated_yellow color.
 */
package atws.shared.ui.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import atws.shared.AppResources;
import atws.shared.util.ViewUtils;

/**
 * Draws a triangular decoration for a new label
 */
public class NewLabelDecoration extends View {
    /**
     * Resolved in a field initializer, which runs after the View constructor, so getContext() is
     * already available.
     */
    private final int simulatedYellowColor = ViewUtils.resolveColor(getContext(), AppResources.ColorIds.simulated_yellow);
    private final Path path = new Path();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public NewLabelDecoration(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public NewLabelDecoration(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NewLabelDecoration(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int h = getHeight();
        final int w = getWidth();
        // The path object is reused, so it is reset before each draw to avoid adding to the
        // previous triangle.
        path.reset();
        path.moveTo(0, 0);
        // For a 20 by 40 view, the tip is at (20, 20). h / 2 is integer division.
        path.lineTo(w, h / 2);
        path.lineTo(0, h);
        path.close();
        paint.setColor(simulatedYellowColor);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(path, paint);
    }
}
