package atws.activity.pdf;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import atws.app.R;
import atws.shared.lang.ResourceLookup;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Base class for PDF graphical renderers
 */
public class PdfRenderer {
    /** custom paint object to reuse */
    protected final Paint paint = new Paint();
    /** color of drawing elements */
    protected int color;
    /** drawable bounds */
    protected Rect bounds;
    /**
     * Series are drawn in insertion order; later series are painted over earlier ones.
     */
    private final List<PdfChartRenderer.DataSeries<?>> seriesList = new ArrayList<PdfChartRenderer.DataSeries<?>>();

    /**
     * Init from theme resources
     *
     * @param alternateResources alternate resources
     */
    protected void initFromResources(boolean inPreview, Resources alternateResources) {
        // Called from the constructor, so subclass overrides run before the subclass's own field
        // initializers.
        this.color = resolveColor(alternateResources, R.color.WHITE);
    }

    /**
     * Get color from resources
     *
     * @param resources    resources copy
     * @param defaultColor resource id of resources
     * @return resolved color
     */
    protected static int resolveColor(Resources resources, int defaultColor) {
        // With null resources the shared ResourceLookup is used; otherwise the given copy is used,
        // for example for preview or theme variants.
        return resources == null ? ResourceLookup.getColor(defaultColor) : resources.getColor(defaultColor);
    }

    /**
     * Get dimension from resources
     *
     * @param resources    resources copy
     * @param defaultDimen resource id of resources
     * @return resolved px of dimension
     */
    protected static int resolveDimension(Resources resources, int defaultDimen) {
        return resources == null ? ResourceLookup.getDimensionPixels(defaultDimen) : resources.getDimensionPixelSize(defaultDimen);
    }

    /**
     * Add a whole data series to render
     *
     * @param allSeries series to add
     */
    public void addSeries(PdfChartRenderer.DataSeries<?>... allSeries) {
        for (PdfChartRenderer.DataSeries<?> s : allSeries) {
            seriesList.add(s);
        }
    }

    public PdfRenderer(boolean inPreview, Resources alternateResources) {
        initFromResources(inPreview, alternateResources);
        paint.setAntiAlias(true);
    }

    /**
     * Draw chart content
     *
     * @param canvas  drawing canvas
     * @param width  canvas width
     * @param height canvas hight
     */
    public final void draw(Canvas canvas, int width, int height) {
        onDraw(canvas, width, height);
    }

    /**
     * Draw chart content: bounds, series values, axis and border
     *
     * @param canvas  drawing canvas
     * @param width  canvas width
     * @param height canvas hight
     */
    public void onDraw(Canvas canvas, int width, int height) {
        // Bounds must be computed before anything is drawn, since every later step draws relative
        // to them.
        bounds = computeBounds(width, height);
        drawBeforeSeries(canvas, width, height);
        drawBackground(canvas);
        paint.setColor(color);
        canvas.save();
        // Values are clipped to the plot area; axes and labels are drawn after restore() so they
        // can lie in the margins.
        canvas.clipRect(bounds);
        for (PdfChartRenderer.DataSeries<?> s : seriesList) {
            s.drawValues(canvas, paint, bounds, width, height);
        }
        canvas.restore();
        paint.setStyle(Paint.Style.FILL);
        // Shared axes are tracked in a set so that an axis used by several series is drawn only
        // once.
        final Set<PdfChartRenderer.Axis<?>> allAxis = new HashSet<PdfChartRenderer.Axis<?>>();
        for (PdfChartRenderer.DataSeries<?> series : seriesList) {
            drawSeries(canvas, series, allAxis, width, height);
        }
        drawBorder(canvas);
    }

    /**
     * Compute chart content bounds
     *
     * @param width  canvas width
     * @param height canvas hight
     * @return bounds
     */
    public Rect computeBounds(int width, int height) {
        // Width - 1 and height - 1 keep the right and bottom border strokes inside the canvas.
        Rect rc = new Rect(0, 0, width - 1, height - 1);
        Set<PdfChartRenderer.Axis<?>> allAxis = new HashSet<PdfChartRenderer.Axis<?>>();
        for (PdfChartRenderer.DataSeries<?> s : seriesList) {
            // Each distinct axis shrinks the rectangle only once, matching the single drawing pass
            // in drawSeries.
            s.adjustBounds(rc, allAxis, paint);
        }
        return rc;
    }

    /**
     * Draw border
     *
     * @param canvas drawing canvas
     */
    private void drawBorder(Canvas canvas) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(color);
        canvas.drawRect(bounds, paint);
    }

    /**
     * DRAW background
     *
     * @param canvas drawing canvas
     */
    protected void drawBackground(Canvas canvas) {
    }

    /**
     * Draw content before all series, override to draw some content beneath the series
     *
     * @param canvas drawing canvas
     * @param width  canvas width
     * @param height canvas hight
     */
    protected void drawBeforeSeries(Canvas canvas, int width, int height) {

    }

    /**
     * Draw axis for series
     *
     * @param canvas  drawing canvas
     * @param series  series to draw
     * @param allAxis set of already drawn axis
     * @param width   canvas width
     * @param height  canvas height
     */
    protected void drawSeries(Canvas canvas, PdfChartRenderer.DataSeries<?> series, Set<PdfChartRenderer.Axis<?>> allAxis, int width, int height) {
        // An axis already in allAxis has been drawn by an earlier series and is skipped.
        PdfChartRenderer.Axis<?> xa = series.getXAxis();
        if (!allAxis.contains(xa)) {
            series.drawXAxis(canvas, paint, bounds, width);
            allAxis.add(xa);
        }
        PdfChartRenderer.Axis<?> ya = series.getYAxis();
        if (!allAxis.contains(ya)) {
            series.drawYAxis(canvas, paint, bounds);
            allAxis.add(ya);
        }
    }
}
