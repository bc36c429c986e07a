package atws.activity.pdf;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import atws.app.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.Set;

/**
 * PDF chart drawing classes
 */
public class PdfChartRenderer extends PdfRenderer {
    /** Size of label/decimals/limits font*/
    protected float fontSize;

    /** Color set for Canvas */
    protected int greenColor;
    protected int grayColor;

    /**
     * Override to get custom font size definition
     *
     * @return custom font dp to px conversion res / dimension
     */
    public int getFontSizeRes() {
        // Subclasses can override this to use a different font size; it is read from
        // initFromResources during construction, before subclass fields are set.
        return R.dimen.pdf_font_size;
    }

    /**
     * Basic definition of renderer axis description
     *
     * @param <DP> data type
     */
    public static class Axis<DP> {

        /**
         * Axis min chart limit
         */
        protected final double min;
        /**
         * Axis max chart limit
         */
        protected final double max;
        /**
         * Axis label step
         */
        protected double step;

        /**
         * Axis formatter
         */
        protected DecimalFormat formatter;

        /**
         * Axis formatter with one more fraction digit
         */
        private DecimalFormat precisionFormatter;

        /**
         * If axis is drawn on bottom (aligned-to-bottom)
         *
         * @return true if is on the bottom of canvas
         */
        public boolean isBottomAligned() {
            // The default is true. For the x axis this means labels at the bottom; for the y axis
            // adjustBounds reads true as a left-hand margin.
            return true;
        }

        /**
         * How many pixels is space needed for axis labels, by default is nothing supported
         *
         * @param r bounds that can be changed
         * @param p paint object that can be changed
         */
        public int measureLabel(Rect r, Paint p) {
            return 0;
        }

        /**
         * Measure space needed for data labels
         *
         * @param r    drawing rectangle
         * @param p    paint object
         * @param vals values to compute
         * @return how many pixels are needed for the margin
         */
        public int measureData(Rect r, Paint p, DP[] vals) {
            return 0;
        }

        /**
         * Draw labels to x axis
         *
         * @param p          drawing paint object
         * @param c          drawing canvas object
         * @param vals       values to draw
         * @param r          drawing bounds rectangle
         * @param xAxisMinus overall space that x axis needed
         */
        public void drawLabels(Paint p, Canvas c, DP[] vals, Rect r, int xAxisMinus) {
        }

        /**
         * Draw axis line / ticks ...
         *
         * @param p    drawing paint object
         * @param c    drawing canvas object
         * @param vals values to draw
         * @param r    drawing bounds rectangle
         */
        public void drawAxis(Paint p, Canvas c, DP[] vals, Rect r) {
            // draw borderline,  ticks, labels ...
        }

        /**
         * Create chart axis
         *
         * @param min     minimal chart limit
         * @param max     max chart limit
         * @param step    label step
         * @param pattern formatter pattern
         */
        public Axis(double min, double max, double step, String pattern) {
            this.min = min;
            this.max = max;
            this.step = step;
            setPattern(pattern);
        }

        /**
         * Set axis formatter pattern
         *
         * @param pattern pattern
         */
        public void setPattern(String pattern) {
            // Locale.US symbols keep '.' as the decimal separator whatever the device locale is.
            formatter = new DecimalFormat(pattern, new DecimalFormatSymbols(Locale.US));
            precisionFormatter = (DecimalFormat) formatter.clone();
            // The detailed format shows one more fraction digit than the minimum. For example, the
            // pattern "0.00" gives at most 3 digits, so 1.2345 prints as "1.235".
            precisionFormatter.setMaximumFractionDigits(precisionFormatter.getMinimumFractionDigits() + 1);
        }

        /**
         * Axis value for given pixel position
         *
         * @param val   pixel position
         * @param total total canvas width/height
         * @return axis value
         */
        public double valueAt(int val, int total) {
            // Linear map from pixels to values. For example, with min 0, max 100 and total 200,
            // pixel 50 gives 25.
            return min + (val / (double) total) * (max - min);
        }

        /**
         * Convert data value to pixel
         *
         * @param val   data to value
         * @param total full canvas width
         * @return pixel x,y
         */
        public int pixelFor(Double val, int total) {
            // A null value maps to (int) min, which is the axis minimum cast to int, not to pixel
            // 0.
            if (val == null) return (int) min;
            // This is the inverse of valueAt. With min 0, max 100 and total 200, the value 25
            // gives pixel 50. When max equals min, the division by zero produces an infinite or
            // NaN double, and the int cast turns it into an extreme value or 0.
            return (int) (total / (max - min) * (val - min));
        }

        protected String formatValue(double val) {
            return formatter.format(val);
        }

        public String formatDetailed(double val) {
            return precisionFormatter.format(val);
        }
    }

    /**
     * Series data to render
     *
     * @param <DP> data type
     */
    public static class DataSeries<DP> {
        /** values to render */
        protected DP[] values;
        /** x axis to render */
        protected Axis<DP> xAxis;
        /** y axis to render */
        protected Axis<DP> yAxis;

        public Axis<DP> getXAxis() {
            return xAxis;
        }

        public Axis<DP> getYAxis() {
            return yAxis;
        }

        public DP[] getValues() {
            return values;
        }

        /**
         * Define standard chart series data
         *
         * @param xAxis  x axis
         * @param yAxis  y axis
         * @param values render data
         */
        public DataSeries(Axis<DP> xAxis, Axis<DP> yAxis, DP[] values) {
            this.xAxis = xAxis;
            this.yAxis = yAxis;
            this.values = values;
        }

        /**
         * Draw axis
         *
         * @param canvas    drawing canvas
         * @param paint     drawing paint
         * @param bounds    drawing bounds
         * @param fullWidth complete canvas width
         */
        public void drawXAxis(Canvas canvas, Paint paint, Rect bounds, int fullWidth) {
            // The whole canvas width is passed as the xAxisMinus argument.
            xAxis.drawLabels(paint, canvas, values, bounds, fullWidth);
        }

        /**
         * Draw axis
         *
         * @param canvas  drawing  canvas
         * @param paint   drawing paint
         * @param bounds  drawing bounds
         */
        public void drawYAxis(Canvas canvas, Paint paint, Rect bounds) {
            yAxis.drawAxis(paint, canvas, values, bounds);
        }

        /**
         * Draw series points
         *
         * @param canvas  drawing canvas
         * @param paint   drawing paint
         * @param bounds  drawing bounds
         * @param width   whole canvas width
         * @param height  whole canvas height
         */
        public void drawValues(Canvas canvas, Paint paint, Rect bounds, int width, int height) {
            // A single Rect is reused for every point; drawPoint implementations must not keep a
            // reference to it.
            Rect p = new Rect();
            int len = values.length;
            for (int i = 0; i < len; i++) {
                DP pt = values[i];
                drawPoint(canvas, paint, i, pt, p, bounds);
            }
        }

        /**
         * Draw point
         *
         * @param canvas  drawing canvas
         * @param paint   drawing paint
         * @param idx     point's index
         * @param val     point's value
         * @param rc      drawing point rectangle
         * @param bounds  sum bounds rectangle
         */
        public void drawPoint(Canvas canvas, Paint paint, int idx, DP val, Rect rc, Rect bounds) {
        }

        /**
         * Helper draw filled rectangle
         *
         * @param canvas  drawing canvas
         * @param paint   drawing paint
         * @param xMin    left
         * @param yMin    top
         * @param xMax    right
         * @param yMax    bottom
         * @param pColor  fill color
         */
        public static void fillRect(Canvas canvas, Paint paint, int xMin, int yMin, int xMax, int yMax, int pColor) {
            paint.setColor(pColor);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(xMin, yMin, xMax, yMax, paint);
        }

        public static void fillRectOffset(Canvas canvas, Paint paint, int xMin, int yMin, int xMax, int yMax, int pColor) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(pColor);
            // Draws a 3 px horizontal bar centred on yMin; yMax is ignored.
            canvas.drawRect(xMin, yMin - 1.5f, xMax, yMin + 1.5f, paint);
        }

        /**
         * Adjust bounds by renderer axis
         *
         * @param rc    bounds
         * @param done  set of added draw
         * @param paint drawing paint
         */
        public void adjustBounds(Rect rc, Set<Axis<?>> done, Paint paint) {
            if (!done.contains(xAxis)) {
                int my = xAxis.measureLabel(rc, paint);
                if (xAxis.isBottomAligned()) {
                    // The x-axis label space is taken from the bottom or the top, depending on
                    // alignment.
                    rc.bottom -= my;
                } else {
                    rc.top += my;
                }
                done.add(xAxis);
            }
            if (!done.contains(yAxis)) {
                int mx = yAxis.measureData(rc, paint, values);
                if (yAxis.isBottomAligned()) {
                    // The y-axis data labels take space on the left when the axis is
                    // bottom-aligned, otherwise on the right.
                    rc.left += mx;
                } else {
                    rc.right -= mx;
                }
                done.add(yAxis);
            }
        }
    }

    /**
     * Create chart render with series, computes sizes, axis align, etc
     *
     * @param inPreview         true only for preview in the layout editor
     * @param alternateResources resources copy
     * @param allSeries         all series to render
     */
    public PdfChartRenderer(boolean inPreview, Resources alternateResources, PdfChartRenderer.DataSeries<?>... allSeries) {
        super(inPreview, alternateResources);
        addSeries(allSeries);
    }

    /**
     * Init from theme resources
     *
     * @param alternateResources alternate resources
     */
    @Override
    protected void initFromResources(boolean inPreview, Resources alternateResources) {
        super.initFromResources(inPreview, alternateResources);
        this.greenColor = resolveColor(alternateResources, R.color.GREEN);
        this.grayColor = resolveColor(alternateResources, R.color.GRAY);
        // The layout-editor preview uses a fixed 20 px font because dimension lookup may not be
        // available there.
        fontSize = inPreview ? 20 : resolveDimension(alternateResources, getFontSizeRes());
    }


    /**
     * Set the font size, then draw chart content
     *
     * @param canvas  drawing canvas
     * @param width  canvas width
     * @param height canvas hight
     */
    @Override
    public void onDraw(Canvas canvas, int width, int height) {
        // The text size is set before the base draw because computeBounds measures labels with
        // this paint.
        paint.setTextSize(fontSize);
        super.onDraw(canvas, width, height);
    }
}
