/*
 * Draws a row's status marker, with the shape chosen by colour. The red constant gives a cross,
 * the black constant gives a tick, and any other colour gives a filled circle. The shapes are
 * defined in a unit square and scaled to the view size lazily in onDraw. applyColor with
 * resetShape zeroes the cached size to force a rebuild. In dark mode, the black tick is drawn in
 * the inverted colour.
 */
package atws.shared.activity.liveorders;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import app.color.Color2;

import atws.shared.util.ViewUtils;

/**
 * This class manages the "status" information for row (e.g., Priority, buy/sell operation).
 */
public class StatusView extends View {

    private static final int RED_COLOR = Color.parseColor("#AA0000");
    protected static final int BLACK_COLOR = Color.parseColor("#000000");

    private int height = 0;
    private int width = 0;
    private int color = 0;
    private int shapeType;
    private final Path drawPath = new Path();
    private final Paint paint = new Paint();

    private final Matrix matrix = new Matrix();

    /**
     * Static unit-square paths with coordinates from 0 to 1, shared by all instances and scaled
     * through matrix when copied into drawPath.
     */
    private static Path circlePath = new Path();
    private static Path squarePath = new Path();
    private static Path checkPath = new Path();
    private static Path filledSquarePath = new Path();
    private static Path tickPath = new Path();
    private static Path crossPath = new Path();

    static {
        circlePath.addCircle(0.5f, 0.5f, 0.5f, Path.Direction.CW);
        circlePath.close();

        squarePath.moveTo(0.29f, 0);
        squarePath.lineTo(0.71f, 0);
        squarePath.lineTo(1, 0.29f);
        squarePath.lineTo(1, 0.71f);
        squarePath.lineTo(0.71f, 1);
        squarePath.lineTo(0.29f, 1);
        squarePath.lineTo(0, 0.71f);
        squarePath.lineTo(0, 0.29f);
        squarePath.close();

        checkPath.moveTo(0.1f, 0.4f);
        checkPath.lineTo(0.4f, 1.0f);
        checkPath.lineTo(0.9f, 0);
        checkPath.lineTo(0.4f, 0.7f);
        checkPath.close();

        // An open three-point polyline, so it is drawn only as a stroke.
        tickPath.moveTo(.15f, .6f);
        tickPath.lineTo(.4f, .9f);
        tickPath.lineTo(.9f, .45f);

        filledSquarePath.moveTo(0, 0);
        filledSquarePath.lineTo(0, 1);
        filledSquarePath.lineTo(1, 1);
        filledSquarePath.lineTo(1, 0);
        filledSquarePath.close();

        // Two separate segments, started with two moveTo calls, that form the X.
        crossPath.moveTo(.2f, .2f);
        crossPath.lineTo(.8f, .75f);

        crossPath.moveTo(.8f, .2f);
        crossPath.lineTo(.2f, .75f);
    }

    public StatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        paint.setStyle(Paint.Style.FILL);
 
        paint.setAntiAlias(true);
        // This stroke width is replaced by unit*0.13 when a stroked shape is sized.
        paint.setStrokeWidth(.13f);
    }
    
    /**
     * Set color. Should be one of the priority colors as currently priority type only depends on color and no other types of status
     * are supported.
     */
    public void setColor(int color) {
        // resetShape=false changes only the paint colour; the shape type and cached geometry stay.
        applyColor(color, false);
    }

    /**
     * Applies the color
     *
     * @param color that will be set
     * @param resetShape should be true if color was changed.
     *                   In this case redrawing status shape is forced.
     */
    public void applyColor(int color, boolean resetShape) {
        // A shape is picked only when resetShape is true and the colour differs. Before the first
        // such call, shapeType is 0, which falls into the fill branch and draws the filled square.
        if (resetShape && this.color != color) {
            width = height = 0;
            this.color = color;
            shapeType = color == RED_COLOR ? 2 : (color == BLACK_COLOR ? 3 : 1);
        }
        // Only the black tick (type 3) is inverted in dark mode, so it stays visible on a dark
        // background.
        int colorToSet = shapeType == 3 && ViewUtils.isDarkMode() ? Color2.invert(color) : color;
        paint.setColor(colorToSet);
        invalidate();
    }

    private void updateSize(int newWidth, int newHeight) {
        // The paths are rebuilt only when the size differs from the cached size; applyColor zeroes
        // that cache to force a rebuild.
        if (newWidth != width || newHeight != height) {
            width = newWidth;
            height = newHeight;

            matrix.reset();
            drawPath.reset();
            if (shapeType == 2 || shapeType == 3) {
                // Stroked shapes are scaled by the shorter side to keep their proportions. For
                // example, a 40×20 view gives unit 20 and a 2.6px stroke.
                int unit = Math.min(width, height);
                matrix.postScale(unit, unit);
                matrix.postTranslate((width - unit) / 2f, (height - unit) / 2f); // center squared region
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(unit * .13f);

                matrix.postTranslate((width - unit) / 2f, (height - unit) / 2f); // center squared region
                drawPath.addPath(shapeType == 2 ? crossPath : tickPath, matrix);
            } else {
                paint.setStyle(Paint.Style.FILL);
                // Filled shapes stretch to the full width and height, so a 30×20 view draws a
                // 30-wide, 20-tall ellipse.
                matrix.postScale(width, height);
                drawPath.addPath(shapeType == 1 ? circlePath : filledSquarePath, matrix);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        // Sizing happens at draw time, so the size from the latest layout is used.
        updateSize(w, h);
        canvas.drawPath(drawPath, paint);
    }
}
