/*
 * Holds the screen bounds, data index range and per-series drawing state of one chart series. It
 * uses two scalers: scaler maps point indexes to x, and activeScaler maps values. fitScaler may
 * replace activeScaler while walking the points, rescale swaps its source range, and
 * computeVisibleRange uses scaler to store the first and last visible indexes. withBounds copies
 * the layout into a new rectangle and carries over offset, step and visible range.
 */
package chart;

import app.LogUtils;

public class SeriesLayout {

    private final int seriesIndex;
    private final int dataStart;
    private final int dataEnd;
    private final int count;
    private final int pointCount;
    private final Scaler scaler;
    private final int lineWidth;
    private final boolean stacked;
    private final int x;
    private final int width;
    private final int right;
    private final int y;
    private final int height;
    private final int top;

    /**
     * A new layout starts visible, unhighlighted and unselected, with no formatter.
     */
    private boolean visible = true;
    private boolean highlighted;
    private long offset;
    /** The value step between the grid's lines and labels; the data size ChartPainter sets as the offset is kept apart. */
    private long step;
    private Scaler activeScaler;
    private boolean selected;
    private RuleProvider formatter;
    private int firstIndex;
    private int lastIndex;

    public SeriesLayout(int x, int right, int width, int y, int top, int height, long step, int lineWidth, boolean stacked, int seriesIndex, int dataStart, int dataEnd, int count, int pointCount, Scaler scaler, Scaler activeScaler) {
        this.x = x;
        this.right = right;
        this.width = width;
        this.y = y;
        this.top = top;
        this.height = height;
        this.step = step;
        this.lineWidth = lineWidth;
        this.stacked = stacked;
        this.seriesIndex = seriesIndex;
        this.dataStart = dataStart;
        this.dataEnd = dataEnd;
        this.count = count;
        this.pointCount = pointCount;
        this.scaler = scaler;
        this.activeScaler = activeScaler;
    }

    public int getSeriesIndex() {
        return this.seriesIndex;
    }

    public int getX() {
        return this.x;
    }

    public int getRight() {
        return this.right;
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }

    public int getY() {
        return this.y;
    }

    public int getTop() {
        return this.top;
    }

    public long getOffset() {
        return this.offset;
    }

    public long getStep() {
        return this.step;
    }

    public void setStep(long step) {
        this.step = step;
    }

    public int getLineWidth() {
        return this.lineWidth;
    }

    public int getDataStart() {
        return this.dataStart;
    }

    public int getDataEnd() {
        return this.dataEnd;
    }

    public int getCount() {
        return this.count;
    }

    public int getPointCount() {
        return this.pointCount;
    }

    public Scaler getScaler() {
        return this.scaler;
    }

    public Scaler getActiveScaler() {
        return this.activeScaler;
    }

    public boolean isVisible() {
        return this.visible;
    }

    public boolean isHighlighted() {
        return this.highlighted;
    }

    public boolean isSelected() {
        return this.selected;
    }

    public int getFirstIndex() {
        return this.firstIndex;
    }

    public int getLastIndex() {
        return this.lastIndex;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    public void setOffset(long offset) {
        this.offset = offset;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setFormatter(RuleProvider formatter) {
        this.formatter = formatter;
    }

    public void setActiveScaler(Scaler activeScaler) {
        this.activeScaler = activeScaler;
    }

    /**
     * Walks points from index 0 while their x stays within maxX, and moves activeScaler's target
     * minimum the first time a value maps left of minX. It returns true only when the renderer
     * stops running mid-scan. It returns false otherwise, including right after replacing the
     * scaler, without checking later points. Nothing happens when the plot area has no text.
     */
    public boolean fitScaler(BarRenderer renderer, ChartType chartType, ChartLabel plotArea) {
        ChartSeries series = renderer.dataSet;
        if (LogUtils.hasText(plotArea.getText())) {
            int minX = plotArea.getMinDistance();
            int maxX = plotArea.getMaxDistance();
            int size = series.getSize();
            int i = 0;
            while (true) {
                if (i >= size) {
                    break;
                }
                if (!renderer.isRunning()) {
                    return true;
                }
                // The index scaler decides how far to walk: the loop ends at the first point whose
                // x passes the right limit.
                if (this.scaler.toPixel(i) > maxX) {
                    break;
                }
                Tick candle = series.getCandle(i);
                // LINE and ZBAR measure each point by its timestamp, and other types by the candle
                // high.
                long value = ChartType.LINE == chartType || ChartType.ZBAR == chartType
                        ? series.getTimestamp(i)
                        : candle.getHigh();
                // Long.MAX_VALUE marks a missing value, and the point is skipped.
                if (value != Long.MAX_VALUE) {
                    int x = this.activeScaler.toPixel(value);
                    if (x < minX) {
                        // Move the target minimum so that this point lands inside the plot area
                        double sourceMin = this.activeScaler.getSrcMin();
                        double sourceMax = this.activeScaler.getSrcMax();
                        long targetMax = this.activeScaler.getTrgMax();
                        // The new minimum sits half a bar gap inside the limit: minX 10 with a gap
                        // scale of 6 gives 13. The replacement scaler is always flipped, whatever
                        // the old one was.
                        long targetMin = (long) (minX + (renderer.getBarGapScale() / 2.0f));
                        this.activeScaler = new Scaler(sourceMin, sourceMax, targetMin, targetMax, true);
                        return false;
                    }
                }
                i++;
            }
        }
        return false;
    }

    /**
     * The layout's y is its bottom edge (y + height) and top is the given y, and right is x +
     * width. Visibility, highlight, selection and formatter are not carried over and take their
     * defaults.
     */
    public SeriesLayout withBounds(int x, int y, int width, int height) {
        SeriesLayout layout = new SeriesLayout(x, x + width, width, y + height, y, height, this.step, this.lineWidth, this.stacked, this.seriesIndex, this.dataStart, this.dataEnd, this.count, this.pointCount, this.scaler, this.activeScaler);
        layout.setOffset(this.offset);
        layout.setRange(this.firstIndex, this.lastIndex);
        return layout;
    }

    /**
     * Swaps only the source range, keeping the active scaler's drag and zoom.
     */
    void rescale(ChartStyle style) {
        this.activeScaler = this.activeScaler.withSource(style);
    }

    /**
     * Treats each point as extending half an effective scale to either side of its pixel. Example:
     * effective scale 10 gives halfScale 5, so with x = 100 a point drawn at 96 reaches 101 and
     * counts as first. If no point qualifies, the defaults stay 0 and dataPoints - 1. For zero
     * points this gives 0 and -1.
     */
    public void computeVisibleRange(int dataPoints) {
        int endIndex = dataPoints - 1;

        // Find first visible index (leftmost point visible from the start)
        int firstVisible = 0;
        float halfScale = this.scaler.getEffectiveScale() / 2.0f;
        for (int i = 0; i < dataPoints; i++) {
            float pointLeft = this.scaler.toPixelFloat(i) + halfScale;

            // A point is visible if any part of it intersects the viewport.
            if (pointLeft >= this.x) {
                firstVisible = i;
                break;
            }
        }
        this.firstIndex = firstVisible;

        // Find last visible index (rightmost point visible from the end)
        int lastVisible = endIndex;
        for (int i = endIndex; i >= 0; i--) {
            float pointRight = this.scaler.toPixelFloat(i) - halfScale;
            // A point is visible if any part of it intersects the viewport
            if (pointRight <= this.right) {
                lastVisible = i;
                break;
            }
        }
        this.lastIndex = lastVisible;
    }

    public void setRange(int firstVisible, int lastVisible) {
        this.firstIndex = firstVisible;
        this.lastIndex = lastVisible;
    }

}
