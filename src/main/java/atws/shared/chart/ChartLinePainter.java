package atws.shared.chart;

import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;

import atws.shared.AppResources;
import atws.shared.lang.ResourceLookup;
import chart.BarRenderer;
import chart.ChartArea;
import chart.ChartSeries;
import chart.ChartType;
import chart.SeriesLayout;

/**
 * Draws the series as a polyline, with an optional filled area or gradient under it. Paths are
 * rebuilt between onPrepare and drawFrame, which open and close each pass over the points.
 */
public class ChartLinePainter extends BarChartRenderer {

    final Paint linePaint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint areaPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    boolean first = true;
    protected Path linePath = new Path();
    private Path areaPath = new Path();
    /** Bottom of the plot, where the filled area starts and closes. */
    protected int baseY;
    protected float startX;
    protected float lastX;
    private float baseWidth = ResourceLookup.getDimension(AppResources.DimenRes.chart_priceline_size_base);
    private float thinWidth = ResourceLookup.getDimension(AppResources.DimenRes.chart_priceline_size_thin);
    protected boolean useBaseWidth;

    ChartLinePainter(final ChartSeries chartSeries, final boolean showAxis, final boolean useBaseWidth) {
        super(chartSeries, showAxis, null);

        this.useBaseWidth = useBaseWidth;
        areaPaint.setStyle(Paint.Style.FILL);
        linePaint2.setStyle(Paint.Style.STROKE);
    }

    ChartLinePainter(ChartSeries chartData, boolean anAxis) {
        this(chartData, anAxis, false);
    }

    @Override protected void onPrepare(ChartArea area, ChartType type, SeriesLayout layout) {
        super.onPrepare(area, type, layout);
        baseY = layout.getY();
        // This resets the path state so each pass starts a new polyline.
        first = true;
        linePath.reset();
        areaPath.reset();
        linePaint2.setColor(getColors().getFillColor());
        areaPaint.setColor(getColors().getFillColor());

        float lineSize = area.getLineWidth();
        float size = getBarGapScale();
        // The negated comparison also picks the thin width when lineSize is NaN.
        if (!(lineSize > size)) {
            // thin line unless the requested size exceeds the current line size
            size = thinWidth;
        }
        linePaint2.setStrokeWidth(size);
    }

    /** Called once a point, with the bottom of the plot and the point's y. */
    @Override protected void drawRangeBar(float x, int cy1, int cy2) {
        if (first) {
            startX = x;
            areaPath.moveTo(startX, baseY);
            linePath.moveTo(x, cy2);
            first = false;
        } else {
            linePath.lineTo(x, cy2);
        }
        areaPath.lineTo(x, cy2);
        lastX = x;
    }

    @Override protected void drawFrame(ChartArea settings, SeriesLayout layout) {
        if (!areaPath.isEmpty()) {
            areaPath.lineTo(lastX, baseY);
            areaPath.lineTo(startX, baseY);

            boolean showGradient = settings.getFillTarget() == ChartArea.FillTarget.CHART_AREA;
            if (showGradient) {
                LinearGradient gradient = BarRenderer.createGradient(settings, layout, Shader.TileMode.REPEAT);
                areaPaint.setShader(gradient);
            }

            // The area is filled only for a selected series or when the gradient target is the
            // chart area.
            if (settings.isSelected() || showGradient) {
                getCanvas().drawPath(areaPath, areaPaint);
            }

            if (showGradient) {
                // The shader is cleared so a later non-gradient fill does not reuse the gradient.
                areaPaint.setShader(null);
            }
        }
        if (!linePath.isEmpty()) {
            getCanvas().drawPath(linePath, linePaint2);
        }

        super.drawFrame(settings, layout);
    }

    /**
     * Closes the base clip without drawing the paths, because null settings skip this class's
     * drawing.
     */
    void finish() {
        super.drawFrame(null, null);
    }

    /**
     * When the base width is not used, this call also sets the stored line size to the base width,
     * truncated to an int.
     */
    @Override protected float getBarGapScale() {
        float ret = baseWidth;
        if (useBaseWidth) {
            ret = super.getBarGapScale();
        } else {
            setLineSize((int) baseWidth);
        }
        return ret;
    }
}
