/*
 * Draws a single performance curve into an ARGB bitmap. renderChart parses the reply's point
 * strings into doubles, joins consecutive points into Segment objects and passes them to a
 * TitledChart wrapping one SeriesChart with a HorizontalAxis and a VerticalAxis. SeriesChart
 * colours each piece green above zero and red below, splitting any segment not wholly on one side
 * of zero at the interpolated crossing. findCrossingSegment finds the first change of direction in
 * the curve, and the vertical axis and the series both use it for an extra tick and guide line.
 * VerticalAxis caches its ticks in measureData, so measuring must come before drawing. renderText
 * draws plain centred text instead of a chart.
 */
package atws.activity.pdf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import app.LogUtils;
import app.pdf.PdfPerformanceDetailsReply;

import atws.app.R;
import atws.shared.lang.ResourceLookup;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

//
// Renders the PDF performance chart into a bitmap, using the
// performance data points as axis labels.
//
public class PdfPerformanceChartRenderer {

    public static final int greenColor = PdfChartView.rgb(0, 216, 7);
    public static final int gridColor = PdfChartView.rgb(64, 64, 64);
    public static final int redColor = PdfChartView.rgb(252, 0, 51);
    public static final int axisLabelColor = PdfChartView.rgb(155, 155, 155);
    public static final int orangeColor = PdfChartView.rgb(255, 127, 39);

    /**
     * Pixel size of all label text, read once when the class loads. It also sets the line spacing
     * in drawWrappedText.
     */
    private static int labelTextSize = ResourceLookup.getDimensionPixels(R.dimen.pdf_perf_chart_font_size);

    /**
     * Builds one segment per pair of neighbouring parsed points, in the order the points arrive.
     * Points with an empty or unparsable field are dropped. With fewer than two usable points
     * there are no segments.
     */
    public static Bitmap renderChart(int width, int height, PdfPerformanceDetailsReply rawData) {
        String title = rawData.getScannerType().getTitle();
        // retrieve and validate data
        List<PdfPerformanceDetailsReply.PerformancePoint> rawPoints = rawData.getPoints();
        int N = rawPoints.size();
        List<Double> xs = new ArrayList<Double>(N);
        List<Double> ys = new ArrayList<Double>(N);
        Double minX = Double.MAX_VALUE;
        Double maxX = Double.MIN_VALUE;
        Double minY = Double.MAX_VALUE;
        Double maxY = -4.4942328371557893E307;
        // Parsing with the US locale keeps "." as the decimal separator on any device locale, so
        // "1,234.5" reads as 1234.5.
        NumberFormat sdfEn = NumberFormat.getInstance(Locale.US);
        for (int i = 0; i < N; i++) {
            PdfPerformanceDetailsReply.PerformancePoint ap = rawPoints.get(i);
            // The point's Y string is plotted on the horizontal axis as strike, and its X string
            // on the vertical axis as performance.
            String sstrike = ap.getY();
            String perf = ap.getX();
            // Points with either string empty are skipped without logging. Only parse failures are
            // logged.
            if (LogUtils.isNotEmpty(sstrike) && LogUtils.isNotEmpty(perf)) {
                try {
                    double strike = sdfEn.parse(sstrike).doubleValue();

                    // Both values are parsed before either list is updated, so xs and ys stay in
                    // step.
                    double performance = sdfEn.parse(perf).doubleValue();
                    xs.add(strike);
                    minX = Math.min(minX, strike);
                    maxX = Math.max(maxX, strike);
                    ys.add(performance);
                    minY = Math.min(minY, performance);
                    maxY = Math.max(maxY, performance);

                } catch (ParseException e) {
                    LogUtils.logFailure("unable parse strike='" + sstrike + "' or perf='" + perf + "'");
                }
            }
        }
        // build chart
        int M = xs.size();
        // Example: 5 usable points give 4 segments, while 1 or 0 points give an empty array
        // instead of a negative size.
        Segment[] segments = new Segment[Math.max(M - 1, 0)];
        for (int i = 0; i < segments.length; i++) {
            segments[i] = new Segment(xs.get(i), ys.get(i), xs.get(i + 1), ys.get(i + 1));
        }
        // The axis ranges come from the minimum and maximum of the kept points, so each axis spans
        // exactly the data.
        PdfChartRenderer renderer = new TitledChart(title, new SeriesChart(new HorizontalAxis(minX, maxX),
                new VerticalAxis(minY, maxY), segments));
        // Bitmap.createBitmap throws IllegalArgumentException when width or height is zero or
        // negative.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        renderer.draw(canvas, width, height);
        return bitmap;
    }

    // renders given string into a bitmap. Will wrap text if necessary
    public static Bitmap renderText(int width, int height, String text) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(PdfChartView.COLOR_WHITE);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(labelTextSize);
        // Puts the baseline half a line above the vertical centre. For height 100 and text size
        // 20, the baseline is at 40.
        drawWrappedText(width, text, canvas, paint, (height - labelTextSize) / 2);
        return bitmap;
    }

    /**
     * Draws text centred horizontally on baseline y. When the text is wider than width, it is
     * split at a space into two halves, drawn half a line above and below y, and each half is
     * wrapped again the same way. The split prefers the first space at or after the middle
     * character, otherwise the last space at or before it. A text with no space that is still too
     * wide is drawn at a negative x and runs past both edges.
     */
    public static void drawWrappedText(int width, String text, Canvas canvas, Paint paint, int y) {
        int w = (int) paint.measureText(text);
        if (w > width) {
            int spaceIdx = text.indexOf(' ', text.length() / 2);
            if (spaceIdx == -1) {
                spaceIdx = text.lastIndexOf(' ', text.length() / 2);
            }
            if (spaceIdx == -1) {
                canvas.drawText(text, (width - w) / 2, y, paint);
            }
            else {
                drawWrappedText(width, text.substring(0, spaceIdx), canvas, paint, y - labelTextSize / 2);
                drawWrappedText(width, text.substring(spaceIdx + 1), canvas, paint, y + labelTextSize / 2);
            }
        }
        else {
            canvas.drawText(text, (width - w) / 2, y, paint);
        }
    }

    /**
     * Returns the first non-flat segment whose rising or falling direction differs from the next
     * non-flat one, which is the segment ending at the curve's first peak or trough. Flat segments
     * are ignored so a plateau does not count as a turn. Example: y values 1, 3, 3, 2 give
     * segments up, flat, down. After filtering, up is followed by down, so the segment from 1 to 3
     * is returned. The result is null when there are fewer than two non-flat segments or the
     * direction never changes.
     */
    static Segment findCrossingSegment(Segment[] segments) {
        int N = segments.length;
        // exclude flat segments
        List<Segment> filtered = new ArrayList<Segment>(N);
        for (int i = 0; i < N; i++) {
            Segment s = segments[i];
            if (s.startY != s.endY) {
                filtered.add(s);
            }
        }
        // find crossing segment as the first segment whose direction differs from the next one
        int numSegments = filtered.size();
        for (int i = 0; i < numSegments - 1; i++) {
            Segment current = filtered.get(i);
            boolean currentSign = current.endY > current.startY;
            Segment next = filtered.get(i + 1);
            boolean nextSign = next.endY > next.startY;
            if (currentSign != nextSign) {
                return current;
            }
        }
        return null;
    }

    @SuppressWarnings("unused")
    private static class VerticalAxis extends PdfChartRenderer.Axis<Segment> {

        /**
         * Gap between the axis line and its labels, as a fraction of the widest label.
         */
        private static float labelPadRatio = 0.25f;
        private int labelWidth;
        private int halfTextHeight;
        private List<Double> tickValues;

        public VerticalAxis(double min, double max) {
            super(min, max, 1, "0");
        }

        @Override
        public boolean isBottomAligned() {
            return false;
        }

        /**
         * This also caches tickValues and halfTextHeight, which drawAxis and pixelFor read later.
         * It must therefore run before any drawing.
         */
        @Override
        public int measureData(Rect bounds, Paint paint, Segment[] values) {
            tickValues = collectTickValues(values);
            paint.setTextSize(labelTextSize);
            halfTextHeight = (int) paint.getTextSize() / 2;
            int w = 0;
            for (Double tickValue : tickValues) {
                w = Math.max(w, (int) paint.measureText(formatValue(tickValue)));
            }
            // Example: a widest label of 40 px gives a 10 px gap and a reserved width of 50 px.
            labelWidth = (int) (w * labelPadRatio);
            return labelWidth + w;
        }

        /**
         * Tick order is the end y of the turning segment if there is one, then 0, then the axis
         * min and max unless already present. List.contains compares the boxed values with equals,
         * so a min or max equal to an earlier tick is not repeated. Example: a turn ending at 5 on
         * the range -3 to 5 gives [5.0, 0.0, -3.0].
         */
        public List<Double> collectTickValues(Segment[] values) {
            List<Double> result = new ArrayList<Double>();
            Segment crossingSegment = findCrossingSegment(values);
            if (crossingSegment != null) {
                result.add(crossingSegment.endY);
            }
            // always add 0
            result.add(0.0);
            if (!result.contains(min)) {
                result.add(min);
            }
            if (!result.contains(max)) {
                result.add(max);
            }
            return result;
        }

        // compensating shift by halfTextHeight*2 removing text area above
        // and pad adding text height above in this way
        // axis y fit entire series without trimming top or bottom points
        @Override
        public int pixelFor(Double value, int height) {
            height -= halfTextHeight * 2;
            // Example: with height 200 and halfTextHeight 10, the base mapping works on 180 px and
            // its result is shifted by 10.
            int pixel = super.pixelFor(value, height);
            return halfTextHeight + pixel;
        }

        @Override
        public double valueAt(int pixel, int height) {
            // Inverse of pixelFor. It removes the same margin and offset before the base
            // conversion so the two mappings agree.
            height -= halfTextHeight * 2;
            pixel -= halfTextHeight;
            return super.valueAt(pixel, height);
        }

        // draw labels on the vertical axis
        @Override
        public void drawAxis(Paint paint, Canvas canvas, Segment[] values, Rect bounds) {
            float textHeight = paint.getTextSize();
            float halfTextHeight = textHeight / 2;
            int x = bounds.right;
            int bottom = bounds.bottom;
            int height = bounds.height();
            int labelX = x + labelWidth;

            List<Rect> occupied = new ArrayList<Rect>();

            paint.setColor(PdfChartView.COLOR_WHITE);
            for (double value : tickValues) {
                String label = formatValue(value);
                // pixelFor counts up from the bottom, so subtracting it from bounds.bottom gives a
                // canvas y.
                int pixel = bottom - pixelFor(value, height);
                // Each label claims a fixed box 100 px wide and one text height tall. Ticks are
                // placed in list order, so the turn value and then 0 win over min and max when
                // boxes overlap.
                Rect labelRect = new Rect(labelX, (int) (pixel - halfTextHeight), labelX + 100, (int) (pixel + halfTextHeight));
                boolean isOverlap = false;
                for (Rect occ : occupied) {
                    if (Rect.intersects(occ, labelRect)) {
                        isOverlap = true;
                        break;
                    }
                }
                if (!isOverlap) {
                    occupied.add(labelRect);

                    // The baseline sits 0.3 of a text height below the tick (half the height minus
                    // 0.2), which roughly centres the glyphs on the tick.
                    canvas.drawText(label, labelX, pixel + halfTextHeight - 0.2f * textHeight, paint);
                    canvas.drawLine(x, pixel, x + 4, pixel, paint);
                }
            }
        }
    }

    /**
     * Labels the strike axis with zero crossings, two forced end values and each segment start.
     * Any label whose box overlaps one already drawn is dropped.
     */
    private static class HorizontalAxis extends PdfChartRenderer.Axis<Segment> {

        private DecimalFormat formatter2;

        protected HorizontalAxis(double min, double max) {
            super(min, max, 5, "0");
        }

        @Override
        public void setPattern(String pattern) {
            super.setPattern(pattern);
            // formatter2 copies the base formatter and allows two more fraction digits. drawLabel
            // uses it, so setPattern must have run before any labels are drawn.
            formatter2 = (DecimalFormat) formatter.clone();
            formatter2.setMaximumFractionDigits(formatter2.getMinimumFractionDigits() + 2);
        }

        // label height is constant
        @Override
        public int measureLabel(Rect bounds, Paint paint) {
            // Example: with text size 20 the label band is 4 + 22 = 26 px.
            return 4 + (int) (labelTextSize * 1.1f);
        }

        @Override
        public void drawLabels(Paint paint, Canvas canvas, Segment[] values, Rect bounds, int k) {
            // The baseline is 4 px plus one text height below the plot bottom, so text sits under
            // the 4 px tick marks.
            float baseY = bounds.bottom + 4 + paint.getTextSize();

            int numSegments = values.length;

            List<RectF> occupied = new ArrayList<RectF>();

            // Labels are placed in priority order: zero crossings first, then the two forced
            // values, then segment starts. Each later label gives way to any earlier one it
            // overlaps.
            for (int i = 0; i < numSegments; i++) {
                Segment s = values[i];

                // draw crossing value as label
                double x1 = s.startY, x2 = s.endY;
                // x1 and x2 hold the segment's y values here. Only a strict sign change counts, so
                // a segment touching zero at one end gets no crossing label.
                if (x1 > 0 && x2 < 0 || x1 < 0 && x2 > 0) {
                    drawLabel(paint, canvas, baseY, occupied, bounds, k, computeCrossingValue(s), false);
                }
            }

            if (numSegments > 1) {
                Segment s0 = values[0];
                Segment sn = values[numSegments - 1];
                double left, right;

                if (s0.startX < sn.endX) {
                    left = sn.startX;
                    right = s0.endX;
                }
                else {
                    left = s0.startX;
                    right = sn.endX;
                }
                // force keeps these two labels inside the plot by clamping them a quarter text
                // height from the edges.
                drawLabel(paint, canvas, baseY, occupied, bounds, k, left, true);
                drawLabel(paint, canvas, baseY, occupied, bounds, k, right, true);
            }

            // draw start values of each segment
            for (int i = 0; i < numSegments; i++) {
                Segment s = values[i];
                drawLabel(paint, canvas, baseY, occupied, bounds, k, s.startX, false);
            }
        }

        /**
         * Centres the label on the pixel for value and draws it with a tick unless it overlaps a
         * claimed box. With force, the label is clamped a quarter text height inside the left edge
         * and inside k on the right. Without force, a label starting at or left of 0, or ending at
         * or past k, is dropped. Example: text size 20 and a 30 px label at pixel 10 give a left
         * edge of -5. Forced, it moves to 5; otherwise it is skipped.
         */
        public void drawLabel(Paint paint, Canvas canvas, float baseY, List<RectF> occupied, Rect bounds, int k, double value, boolean force) {
            int w = bounds.width();
            int left = bounds.left;
            int bottom = bounds.bottom;
            int pixel = left + pixelFor(value, w);
            String label = formatter2.format(value);
            float labelWidth = paint.measureText(label);
            float labelLeft = pixel - labelWidth / 2, labelRight;
            float pad = paint.getTextSize();
            if (labelLeft < pad / 4 && force) {
                labelLeft = pad / 4;
            }
            if (labelLeft > 0) {
                labelRight = labelLeft + labelWidth;
                if (labelRight > k - pad / 4 && force) {
                    labelRight = k - pad / 4;
                    labelLeft = labelRight - labelWidth;
                }
                if (labelRight < k) {
                    // The claimed box is widened by a third of the text height on each side to
                    // keep neighbouring labels apart. It spans from the plot bottom down to the
                    // baseline.
                    RectF labelBounds = new RectF(labelLeft - pad / 3, bottom, labelRight + pad / 3, baseY);
                    boolean isOverlap = false;
                    for (RectF occ : occupied) {
                        if (RectF.intersects(occ, labelBounds)) {
                            isOverlap = true;
                            break;
                        }
                    }
                    if (!isOverlap) {
                        occupied.add(labelBounds);
                        paint.setColor(PdfChartView.COLOR_WHITE);

                        canvas.drawText(label, labelLeft, baseY, paint);
                        int x = Math.round(pixel);
                        canvas.drawLine(x, bottom, x, bottom + 4, paint);
                    }
                }
            }
        }

        // x value where the segment crosses zero
        public static double computeCrossingValue(Segment s) {
            double x1 = s.startX, x2 = s.endX, y1 = s.startY, y2 = s.endY;
            double aby1 = Math.abs(y1);
            // Linear interpolation by the share of |y1| in the total vertical distance. Example:
            // from (10, 2) to (20, -6) gives 10 + 2/8 * 10 = 12.5. drawLabels calls this only for
            // segments whose ends have strictly opposite signs.
            return x1 + aby1 / (aby1 + Math.abs(y2)) * (x2 - x1);
        }

    }

    /**
     * Wraps the series with a black background and an optional title in the top-left corner.
     */
    private static class TitledChart extends PdfChartRenderer {

        private final String title;
        private final Paint paint2 = new Paint();

        protected TitledChart(String title, DataSeries<?>... series) {
            super(false, null, series);
            paint2.setAntiAlias(true);
            // The CLEAR transfer mode makes the full-area rectangle drawn in drawBeforeSeries
            // erase pixels to transparent.
            paint2.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            paint2.setColor(0x80FF6464);
            paint2.setStyle(Paint.Style.FILL);
            this.title = title;
        }

        @Override
        public int getFontSizeRes() {
            return R.dimen.pdf_perf_chart_font_size;
        }

        @Override
        protected void drawBeforeSeries(Canvas canvas, int w, int h) {
            canvas.drawRect(0, 0, w, h, paint2);
        }

        @Override
        protected void drawBackground(Canvas canvas) {
            // paint and bounds are the base renderer's shared fields.
            paint.setColor(PdfChartView.COLOR_BLACK);
            canvas.drawRect(bounds, paint);
        }

        @Override
        public void onDraw(Canvas canvas, int w, int h) {
            // The title is drawn after the base drawing so it sits on top. Its baseline is one
            // text height below the top edge, indented by 0.3 of the label size.
            super.onDraw(canvas, w, h);
            if (LogUtils.isNotEmpty(title)) {
                paint.setTextSize(labelTextSize);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(axisLabelColor);
                int y = bounds.top;
                int x = bounds.left;
                y += (int) paint.getTextSize();
                canvas.drawText(title, x + 0.3f * (labelTextSize), y, paint);
            }
        }

        @Override
        protected void drawSeries(Canvas canvas, DataSeries<?> s, Set<Axis<?>> toDraw, int w, int h) {
            // Puts the text size back to the base fontSize before each series, because axis
            // measuring sets the shared paint to labelTextSize.
            paint.setTextSize(fontSize);
            super.drawSeries(canvas, s, toDraw, w, h);
        }

    }

    private static class SeriesChart extends PdfChartRenderer.DataSeries<Segment> {

        protected SeriesChart(PdfChartRenderer.Axis<Segment> x, PdfChartRenderer.Axis<Segment> y, Segment[] values) {
            super(x, y, values);
        }

        @Override
        public void adjustBounds(Rect bounds, Set<PdfChartRenderer.Axis<?>> toDraw, Paint paint) {
            // shift chart right to make room for the left axis labels
            bounds.left += ResourceLookup.getDimensionPixels(R.dimen.pdf_row_padding);

            super.adjustBounds(bounds, toDraw, paint);
        }

        @Override
        public void drawValues(Canvas canvas, Paint paint, Rect bounds, int w, int h) {
            // save and restore around the base drawing stop any clip or transform it sets from
            // affecting the guide lines drawn next. Stroke width 2 applies only to the coloured
            // segments.
            canvas.save();
            paint.setStrokeWidth(2);
            paint.setStyle(Paint.Style.STROKE);
            super.drawValues(canvas, paint, bounds, w, h);

            paint.setStrokeWidth(1);
            canvas.restore();
            int height = bounds.height();
            int left = bounds.left;
            paint.setColor(gridColor);
            // Grey horizontal line at performance zero across the whole plot.
            int y = bounds.bottom - yAxis.pixelFor(0.0, height);
            canvas.drawLine(left, y, bounds.right, y, paint);

            // Horizontal guide from the end of the turning segment to the right edge at its y
            // value, matching the extra tick on the vertical axis.
            Segment crossingSegment = findCrossingSegment(values);
            if (crossingSegment != null) {
                double x1 = crossingSegment.endX;
                double y1 = crossingSegment.endY;
                int width = bounds.width();
                int bottom = bounds.bottom;
                int pixelX = left + xAxis.pixelFor(x1, width);
                int pixelY = bottom - yAxis.pixelFor(y1, height);
                canvas.drawLine(pixelX, pixelY, bounds.right, pixelY, paint);
            }
        }

        /**
         * Draws one segment. A segment wholly above or below zero is a single line. Any other
         * segment is split at its zero crossing into two lines, each coloured by its own side,
         * plus a grey vertical line from the crossing down to the plot bottom. Example: from (10,
         * 2) to (20, -6) gives a green line to (12.5, 0) and a red line on to (20, -6).
         */
        @Override
        public void drawPoint(Canvas canvas, Paint paint, int i, Segment value, Rect prevBounds, Rect currentBounds) {
            int left = currentBounds.left;
            int bottom = currentBounds.bottom;
            int width = currentBounds.width();
            int height = currentBounds.height();

            double x1 = value.startX;
            double x2 = value.endX;
            double y1 = value.startY;
            double y2 = value.endY;
            if (y1 > 0 && y2 > 0 || y1 < 0 && y2 < 0) {
                drawLineSegment(canvas, paint, currentBounds, x1, x2, y1, y2);
            }
            else {
                double aby1 = Math.abs(y1);
                double x0 = x1 + aby1 / (aby1 + Math.abs(y2)) * (x2 - x1);
                drawLineSegment(canvas, paint, currentBounds, x1, x0, y1, 0);
                drawLineSegment(canvas, paint, currentBounds, x0, x2, 0, y2);
                paint.setColor(gridColor);
                int pixelX = left + xAxis.pixelFor(x0, width);
                int pixelY = bottom - yAxis.pixelFor(0.0, height);
                int ix = Math.round(pixelX);
                canvas.drawLine(ix, pixelY, ix, bottom, paint);
            }
        }

        public void drawLineSegment(Canvas canvas, Paint paint, Rect bounds, double x1, double x2, double y1, double y2) {
            int w = bounds.width();
            int x1a = bounds.left + xAxis.pixelFor(x1, w);
            int x2a = bounds.left + xAxis.pixelFor(x2, w);
            int h = bounds.height();
            int y1a = bounds.bottom - yAxis.pixelFor(y1, h);
            int y2a = bounds.bottom - yAxis.pixelFor(y2, h);
            // The colour comes from the midpoint y: negative is red, zero or positive is green.
            paint.setColor((y1 + y2) / 2 < 0 ? redColor : greenColor);
            canvas.drawLine(x1a, y1a, x2a, y2a, paint);
        }

    }

    /**
     * Straight piece of the curve between two consecutive parsed points, in data units, with
     * strike as x and performance as y.
     */
    private static class Segment {

        private double startX;
        private double startY;
        private double endX;
        private double endY;

        protected Segment(double startX, double startY, double endX, double endY) {
            this.startX = startX;
            this.startY = startY;
            this.endX = endX;
            this.endY = endY;
        }

    }
}
