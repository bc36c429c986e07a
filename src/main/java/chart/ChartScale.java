package chart;

/**
 * Pan and zoom state of one chart view. The view feeds in the committed drag and zoom (update);
 * the renderer reads back how many bars to show and from which index, and reports the drag limits,
 * the bar size on screen and the corrections (zoom fix, initial drag, auto-scroll distance) that
 * the view folds into its drag after each paint.
 */
public class ChartScale {
    /** A bar may shrink to one density pixel at most when zooming out. */
    private static final float MIN_BAR_DP = 1f;
    /** Zooming in stops when a bar takes half of the plot. */
    private static final float MAX_BAR_SHARE = 0.5f;

    private float dragOffset;
    private float scaleFactor = 1f;
    private int initTicksCount;
    private int initDataOffset;
    private boolean autoScroll;
    private float dragRate;
    private float minDragOffset;
    private float maxDragOffset;
    private float density = 1f;
    private float barSize;
    private int plotWidth;
    private float inset;
    private float zoomPanFix;
    private float initDragDx;
    private float autoScrollDistance;

    /**
     * Takes the committed drag (px) and zoom of the view, and the tick count and data offset of
     * the first snapshot. The corrections of the previous paint are cleared here, as the view has
     * folded them in by now.
     */
    public void update(float dragDx, float scaleFactor, int initTicksCount, int initDataOffset) {
        this.dragOffset = dragDx;
        this.scaleFactor = scaleFactor > 0 ? scaleFactor : 1f;
        this.initTicksCount = initTicksCount;
        this.initDataOffset = initDataOffset;
        this.zoomPanFix = 0;
        this.initDragDx = 0;
    }

    /** Number of bars the plot shows at the current zoom, at least one. */
    public int getBarCount() {
        return Math.max(1, Math.round(initTicksCount / scaleFactor));
    }

    /**
     * Index shown at the left edge: the zoomed window is anchored at the right end of the first
     * snapshot, and the drag moves it by whole and partial bars.
     */
    public double getStartOffset() {
        double start = initDataOffset + (initTicksCount - getBarCount());
        if (barSize > 0) {
            // The drag is kept in unzoomed px, the bar size is the one on screen.
            start -= dragOffset * scaleFactor / barSize;
        }
        return start;
    }

    public float getDataOffset() {
        return (float) getStartOffset();
    }

    public float getBarSize() {
        return barSize;
    }

    public float getScaleFactor() {
        return scaleFactor;
    }

    public float getZoom() {
        return scaleFactor;
    }

    public float getDragOffset() {
        return dragOffset;
    }

    public void setOffset(float offset) {
        dragOffset = offset;
    }

    public void dragBy(float pixels) {
        dragOffset += pixels;
    }

    public void zoomBy(float factor) {
        scaleFactor *= factor;
    }

    public void setAutoScroll(boolean autoScroll) {
        this.autoScroll = autoScroll;
    }

    /** While more history is loading the view scrolls along with the data. */
    public boolean isAutoScrolling() {
        return autoScroll;
    }

    public boolean isLoading() {
        return autoScroll;
    }

    /** Drag limits in px, from the renderer's last layout. */
    public void setLimits(float minDragOffset, float maxDragOffset) {
        this.minDragOffset = minDragOffset;
        this.maxDragOffset = maxDragOffset;
    }

    public float getMinDragOffset() {
        return minDragOffset;
    }

    public float getMaxDragOffset() {
        return maxDragOffset;
    }

    /**
     * @param density    px per dp
     * @param barSize    px per bar on screen
     * @param plotWidth  width of the plot in px
     */
    public void setBarScale(float density, float barSize, int plotWidth) {
        this.density = density;
        this.barSize = barSize;
        this.plotWidth = plotWidth;
    }

    public void setInset(float inset) {
        this.inset = inset;
    }

    public float getInset() {
        return inset;
    }

    public int getPlotWidth() {
        return plotWidth;
    }

    /** Size of one bar on screen at the current zoom, from the last layout. */
    public float getScreenBarSize() {
        return barSize;
    }

    /** Smallest zoom that keeps a bar one dp wide; 0 while no layout is known. */
    public float getMinZoom() {
        return barSize > 0 ? MIN_BAR_DP * density / barSize : 0f;
    }

    /** Widest bar on screen, in px. */
    public float getMaxScreenBar() {
        return plotWidth * MAX_BAR_SHARE;
    }

    /** Pan to apply once, as a share of the plot width (restored from a saved state). */
    public void setDragRate(float dragRate) {
        this.dragRate = dragRate;
    }

    public float getInitialDragRate() {
        return dragRate;
    }

    /** The renderer applied the initial drag: it is passed to the view once and not again. */
    public void applyInitialDrag(float dragDx) {
        initDragDx += dragDx;
        dragRate = 0;
    }

    public float getInitDragDx() {
        return initDragDx;
    }

    /** Drag the renderer added to keep the bars aligned with the plot edges after a zoom. */
    public void addZoomPanFix(float fix) {
        zoomPanFix += fix;
    }

    public float getZoomPanFix() {
        return zoomPanFix;
    }

    /** How far the empty slot after the last bar reaches past the plot's right edge. */
    public void setScrollOffset(float scrollOffset) {
        autoScrollDistance = scrollOffset;
    }

    public float getAutoScrollDistance() {
        return autoScrollDistance;
    }

    @Override
    public String toString() {
        return "ChartScale[drag=" + dragOffset + ", zoom=" + scaleFactor + ", bars=" + getBarCount() + ", start=" + getStartOffset() + ", barSize=" + barSize + "]";
    }
}
