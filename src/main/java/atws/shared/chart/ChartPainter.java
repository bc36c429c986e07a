/*
 * Turns one TimeSeriesData snapshot into drawing on a canvas. The constructor copies the data's
 * key, size, start index, start time and flags, and builds the renderers: a main bar or line
 * renderer, a plain series renderer for the bottom band, study panes, an optional extra-series
 * renderer and an optional trader-line painter. A null snapshot leaves all of them unset. paint
 * splits the height into a main area, an optional extra-series band, a block for separate study
 * panes and a bottom band, and computes the value range over the visible bars. It then calls each
 * renderer in turn and stops at the first that returns false. release frees the renderers, after
 * which isReleased reports true.
 */
package atws.shared.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.support.v4.graphics.ColorUtils;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import app.LogUtils;
import atws.shared.AppResources;
import atws.shared.activity.base.ChartPresenter;
import atws.shared.lang.ResourceLookup;
import atws.shared.util.ViewUtils;
import chart.ChartData;
import chart.ChartSeries;
import chart.ChartGeometry;
import chart.ChartLabel;
import chart.ChartScale;
import chart.ChartSettings;
import chart.ChartType;
import chart.SeriesLayout;
import chart.TimeSeriesKey;
import chart.ValueRange;
import timeseries.TimeSeriesData;
import timeseries.TimeSeriesManager;

/**
 * This class is a controller responsible for calculating settings and using
 * renderer to draw bitmap
 *
 */
public class ChartPainter {
    static final int BAR_OPTIMAL_WIDTH = ResourceLookup.getDimensionPixels(AppResources.DimenRes.chart_bar_optimal_width);
    static final int LEFT_BORDER = ResourceLookup.getDimensionPixels(AppResources.DimenRes.chart_left_border);
    /** Where the labels of a chart without bars (the message view's) start: the left border. */
    static final int DEFAULT_MODE = LEFT_BORDER;
    /** Narrowest body of a bar, in pixels, that BarChartRenderer keeps inside a wide slot. */
    static final int MIN_BAR_WIDTH = 2;
    private static final int VERTICAL_PADDING = ResourceLookup.getDimensionPixels(AppResources.DimenRes.chart_vertical_padding);

    private static final int EXTRA_STUDY_TOP_GAP = ResourceLookup.getDimensionPixels(
            AppResources.DimenRes.chart_extra_study_top_gap);
    /**
     * Shared by all instances: computed by the first getMaxBarsCount call and cached; -1 means not
     * computed yet.
     */
    private static int maxBarsCount = -1;
    private static final String LOADING_TEXT = ResourceLookup.getString(AppResources.StringRes.LOADING);
    private final boolean secondary;
    private Paint paint = new Paint();


    /**
     * Height of the extra-series band, recomputed on each paint; -1 before the first paint and 0
     * when the band is not shown.
     */
    private int axisWidth = -1;
    private ChartType mode;

    private int startIndex;

    private long startTime;

    private int dataSize;
    private TimeSeriesKey settings;
    private boolean newData;
    private TimeSeriesManager.UpdateType updateType;

    private BarChartRenderer renderer;

    private  PlainSeriesRenderer plainRenderer;
    private BarChartRenderer extraSeries;

    private ChartSeriesCollection seriesCollection;

    private ChartTraderPainter traderPainter;
    private double average;
    /**
     * Set by release when at least one renderer existed to release; never reset.
     */
    private boolean released;
    /** Set for a chart of live data (the expanded quote row), which is repainted as ticks come in. */
    private boolean realtime;
    private boolean panBackAvailable;
    /** Height of the plain series band at the bottom; -1 until the first paint. */
    private int bottomInset = -1;

    public void setRealtime(boolean realtime) {
        this.realtime = realtime;
    }

    /**
     * With null data every field except secondary keeps its default; dataSize stays 0, so paint
     * returns at once.
     */
    public ChartPainter(TimeSeriesData data, boolean withExtraSeries, ChartType mode, boolean secondary, ChartTraderModel traderModel) {
        if (data != null) {
            this.settings = data.getKey();
            this.dataSize = data.getSize();
            this.startIndex = data.getStartIndex();
            this.startTime = data.getTimeRange().getStartTime();
            this.newData = data.isNewData();
            this.updateType = data.getPriceType();
            this.panBackAvailable = data.canPanBack();
            ChartSeries chart = data.getChartData();
            // Line mode gets a ChartLinePainter; every other mode gets a BarChartRenderer that
            // stacks bars when the key is bid/ask. Both draw a bar's outline as one vertical
            // cursor line at x.
            renderer = mode ==ChartType.LINE ?  new ChartLinePainter(chart, !secondary, secondary){
                @Override protected void drawBarOutline(int startX, int x, int top, int bottom, SeriesLayout range) {
                    drawCursorLine(x, top, x, bottom, false, true);
                }
            }
                    :
                      new BarChartRenderer(chart, !secondary, null) {
                /** Bid/ask bars are drawn stacked, in the neutral colour. */
                @Override
                protected boolean isStacked() {
                    return isBidAskMode();
                }

                @Override protected void drawBarOutline(int startX, int x, int top, int bottom, SeriesLayout range) {
                    drawCursorLine(x, top, x, bottom, false, true);
                }
            };
            plainRenderer = new PlainSeriesRenderer(chart, !secondary, renderer);
            // Studies and trader lines are only set up for a primary chart; a secondary chart
            // draws the main series alone.
            if (!secondary) {
                ChartData.SeriesInfo studies = data.getStudies();
                if (studies != null) {
                    seriesCollection = ChartSeriesCollection.create(studies);
                }
                if (traderModel != null) {
                    traderModel.setContract(data.getContract());
                    // the lines' prices times the reply's price factor (7127) are the values the bars are scaled in
                    traderModel.setScale(data.getFactor());
                    traderPainter = new ChartTraderPainter(traderModel);
                }
            }


            if (withExtraSeries) {
                // Built after renderer, so it is handed the main renderer rather than null.
                extraSeries = new ExtraSeriesPainter(data, secondary);
            }
            this.mode = mode;
            this.average = chart.getAverage();
        }
        this.secondary = secondary;
    }

    public TimeSeriesKey getSettings() {
        return settings;
    }

    public boolean isReleased() {
        return released;
    }

    public boolean isSecondary() {
        return secondary;
    }

    public int getAxisWidth() {
        return axisWidth;
    }

    public ChartType getMode() {
        return mode;
    }

    public BarChartRenderer getRenderer() {
        return renderer;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public long getStartTime() {
        return startTime;
    }

    public int getTickCount() {
        return dataSize;
    }

    /** A painter without data, as the inline charts have, paints nothing. */
    public boolean isEmpty() {
        return dataSize == 0;
    }

    /** Whether older bars may still be asked for, as the data reported when it arrived. */
    public boolean isPanBackAvailable() {
        return panBackAvailable;
    }

    public int getBottomInset() {
        return bottomInset;
    }

    public boolean hasNewData() {
        return newData;
    }

    public TimeSeriesManager.UpdateType getUpdateType() {
        return updateType;
    }

    public void clearNewData() {
        newData = false;
    }

    /**
     * Each renderer that exists is released. A painter built from null data has none, so it never
     * counts as released.
     */
    protected void release() {
        if (renderer != null) {
            renderer.release();
            released = true;
        }
        if (extraSeries != null) {
            extraSeries.release();
            released = true;
        }
        if (seriesCollection != null) {
            seriesCollection.release();
            released = true;
        }
        if (plainRenderer != null) {
            plainRenderer.release();
            released = true;
        }
    }

    public void setCrosshairEnabled(boolean enabled) {
        renderer.setCrosshairEnabled(enabled);
    }

    boolean hasSelectedLine(boolean buy) {
        return traderPainter != null && traderPainter.hasSelectedLine(buy);
    }

    boolean isRendererActive() {
        return renderer.isClipEnabled();
    }


    private boolean isBidAskMode() {
        return settings.isBidAsk();
    }

    /**
     * Draws the loading label turned a quarter turn counter-clockwise and centred vertically in
     * the area, at the x that getTextX gives. The finally block undoes the clip, translate and
     * rotate even if drawing throws.
     */
    private void drawLoadingText(Canvas canvas, ChartSettings settings, float textSize, ChartColorScheme cursor) {
        int x = settings.getX();
        int y = settings.getY();
        int width = settings.getWidth();
        int totalHeight = settings.getHeight();

        canvas.save();


        try {
            canvas.clipRect(x, y, width + x, y + totalHeight);
            float baseline = settings.getTextX();

            // Despite its name, this is the vertical centre of the area, used as the translation's
            // y.
            int startX = y + totalHeight / 2;

            paint.setAntiAlias(true);
            int color = cursor.getPrimaryText();
            paint.setColor(color);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setTextSize(textSize);
            // Half the text width; drawing at -v centres the rotated label on the translated
            // point.
            float v = paint.measureText(LOADING_TEXT) / 2;
            canvas.translate(baseline, startX);
            canvas.rotate(-90);


            float descent = paint.getFontMetrics().descent;


            canvas.drawText(LOADING_TEXT, -v, -descent * 2, paint);
        } finally {
            canvas.restore();
        }
    }

    public void paint(Canvas canvas, ChartSettings parent, float textSize, ChartColorScheme cursor, boolean withExtraSeries) {
        // An empty painter draws nothing, not even the background.
        if (dataSize == 0) {
            LogUtils.logMessage("ChartPainter.paint() nothing to paint - dataSize=0");
            return;
        }

        parent.setSecondary(secondary);
        parent.setPending(newData);

        int x = parent.getX();
        int y = parent.getY();
        int xd = parent.getWidth();
        int totalHeight = parent.getHeight();

        // An empty parent only lays out and draws the main series. It then reports the overflow
        // flag and returns early, so no background, band, studies, plain band or trader lines are
        // drawn.
        if (!parent.isEmpty()) {
            paint.setColor(cursor.isFilled() ? 0 : cursor.getBackground());
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(x, y, xd, totalHeight, paint);
        }

        parent.setLeftPadding(LEFT_BORDER);
        parent.setRightPadding(0);
        // bars have a body around their centre: the layout then widens the index range by half a slot each side
        // (BarRenderer.computeLayoutRange, updateDragLimits), so the outer bars are drawn whole; a line runs edge to
        // edge. Every pane inherits it, so all keep the same x scale.
        parent.setHovered(parent.getChartType() != ChartType.LINE);

        if (renderer == null) {
            return;
        }
        renderer.applyTextSize(textSize);

        List<BarChartRenderer> renderers = getRenderers();
        boolean rightAxis = parent.isRightAxis();

        // Bottom band height is 1.3 text sizes, doubled when the plain series is at the edge; e.g.
        // textSize 20 gives 26, or 52. It is also published as bottomInset.
        int whiteSpace = (int) ((plainRenderer.isAtEdge() ? 2 : 1) *(1.3 * textSize));
        bottomInset = whiteSpace;
        boolean showExtraSeries = withExtraSeries && this.extraSeries != null;
        axisWidth = computeAxisWidth(rightAxis, totalHeight, showExtraSeries);


        // With the band shown and a right axis, two pixels are taken off the height used for the
        // layout.
        if (showExtraSeries && rightAxis) {
            totalHeight -= 2;
        }


        // A quarter of the height is kept for separate study panes, or none when there is no study
        // collection.
        int candlesHeight = (int) (totalHeight * 0.25);
        if (renderers == null) {
            candlesHeight = 0;
        }

        // The main area gets what remains. e.g. a height of 400 with a left axis in portrait has a
        // band of 80, panes of 100 and a bottom band of 26, which leaves 194.
        int calendarHeight = totalHeight - axisWidth - candlesHeight - whiteSpace;

        ChartSettings childSettings = new ChartSettings(x, y, xd, totalHeight, parent.isInline(), mode);
        childSettings.inheritFrom(parent);
        childSettings.setAverage(average);
        childSettings.setPending(newData);
        childSettings.setRightAxis(rightAxis);
        childSettings.setListener(parent.getListener());

        renderer.alignScroll(parent, calendarHeight, false);

        ChartType chartMode = parent.getChartType();
        int gradientStart = cursor.getGradientEnd();
        childSettings.setFillEnabled(ChartType.isSupported(chartMode) || showExtraSeries
                || seriesCollection != null && seriesCollection.hasBarStyle());
        if (showExtraSeries) {
            // In line mode the gradient is split at the border between the main area and the band,
            // at the fraction calendarHeight/(axisWidth+calendarHeight), e.g. 194/274, about 0.71.
            // The band's background gets the lower part, and the main area gets the upper part
            // further down.
            if (chartMode == ChartType.LINE) {
                float ratio = ((float) calendarHeight) / (axisWidth + calendarHeight);
                gradientStart = ColorUtils.blendARGB(cursor.getGradientStart(), cursor.getGradientEnd(), ratio);
                childSettings.setFillTarget(ChartSettings.FillTarget.BACKGROUND);
                childSettings.setGradient(gradientStart, cursor.getGradientEnd());
            }

            // Returns the main area's height, grown by the band's height when the band could not
            // be drawn.
            calendarHeight = drawExtraSeriesFrame(canvas, parent, textSize, cursor, childSettings, x, y, xd, calendarHeight);
        } else {
            childSettings.setSpacing(0);

            // Without the band, the label width is the widest that the main renderer and each pane
            // need. It is set only when the settings have none yet and it exceeds the default.
            int width = renderer.getIndexAt(calendarHeight, false);
            if (renderers != null) {
                for (BarChartRenderer view : renderers) {
                    view.applyTextSize(textSize);
                    width = Math.max(width, view.getIndexAt(candlesHeight, false));
                }
            }

            if (childSettings.getLabelWidth() == 0 && renderer.getDefaultLabelWidth() < width) {
                childSettings.setLabelWidth(width);
            }

            if (secondary) {//otherwise selected line may be clipped
                childSettings.setOverflow(true);
            }
        }
        childSettings.setLeftPadding(parent.getLeftPadding());
        childSettings.setRightPadding(parent.getRightPadding());
        childSettings.copyStyle(parent);

        if (chartMode == ChartType.LINE) {
            childSettings.setAxisVisible(false);
            childSettings.setFillTarget(ChartSettings.FillTarget.CHART_AREA);
            childSettings.setGradient(cursor.getGradientStart(), gradientStart);
        }

        if (!secondary) {
            childSettings.setVerticalPadding(VERTICAL_PADDING);
        }

        // Top of the separate study panes: below the main area, then the band, then a fixed gap.
        int verticalOffset = calendarHeight + y + axisWidth + EXTRA_STUDY_TOP_GAP;


        ChartSeries chartSeries = renderer.getDataSet();
        SeriesLayout range = createLayout(childSettings, chartSeries, calendarHeight);
        if (range == null) {
            return;
        } else {
            range.setOffset(chartSeries.getSize());
        }

        // Every drawing step returns false to abandon the rest of the frame.
        if (!drawSeriesWithRenderer(canvas, textSize, cursor, childSettings, range, chartSeries.getViewRange())) {
            return;
        }

        if (parent.isEmpty()) {

            parent.setOverflow(childSettings.isOverflow());
            return;
        }

        // The panes' height is candlesHeight less the gap, so the gap comes out of their share.
        if (!drawExtraSeries(canvas, parent, textSize, cursor, childSettings, range, x,
                verticalOffset, xd, candlesHeight - EXTRA_STUDY_TOP_GAP)) {
            return;
        }


        // Plain series band: whiteSpace high, along the bottom of the total height.
        if (!drawExtraSeries(canvas, parent, textSize, cursor, x, xd, whiteSpace, range, totalHeight - whiteSpace)) {
            return;
        }

        paintTrader(canvas, parent, range, textSize, cursor);

        if (parent.getScaleHandler().isLoading()) {
            drawLoadingText(canvas, childSettings, textSize, cursor);
        }

        parent.setOverflow(childSettings.isOverflow());
    }

    private void paintTrader(Canvas canvas, ChartSettings settings, SeriesLayout range, float textSize, ChartColorScheme cursor) {
        if (traderPainter != null) {
            traderPainter.paint(canvas, settings, range, textSize, cursor);
        }
    }


    /**
     * Reuses the main layout's x extent and index range, moved down to the bottom band and marked
     * not visible and highlighted, so the plain renderer keeps the same bar positions.
     */
    private boolean drawExtraSeries(Canvas canvas, ChartSettings parent, float textSize, ChartColorScheme cursor, int x, int width, int height, SeriesLayout range, int top) {
        SeriesLayout seriesLayout = range.withBounds(range.getX(), top, range.getWidth(), height);
        seriesLayout.setVisible(false);
        seriesLayout.setHighlighted(true);
        ChartSettings area = new ChartSettings(x, top, width, height, parent.isInline(), mode);
        area.inheritFrom(parent);
        return plainRenderer.render(canvas, textSize, cursor, area, seriesLayout);
    }

    /**
     * Draws the extra-series band just below the main area, at top = y + height, with a ZBAR
     * settings object. Label width is the larger of what the main and extra renderers need.
     * Spacing is 1 for line charts and ChartGeometry.computeStep's result otherwise. If layout or
     * rendering fails, label width and spacing drop to 0 and the band's height goes back to the
     * main area. On an empty parent nothing is drawn and result stays true.
     */
    private int drawExtraSeriesFrame(Canvas canvas, ChartSettings parent, float textSize, ChartColorScheme cursor, ChartSettings childSettings, int x, int y, int xd, int height) {
        int top = y + height;


        this.extraSeries.applyTextSize(textSize);
        int width1 = this.extraSeries.getIndexAt(axisWidth, true);
        int labelWidth = Math.max(renderer.getIndexAt(height, false), width1);
        int spacing = mode == ChartType.LINE ? 1 : ChartGeometry.computeStep(labelWidth, LEFT_BORDER, xd, startIndex, average);
        boolean result = true;
        if (!parent.isEmpty()) {


            ChartSettings area = new ChartSettings(x, top, xd, axisWidth, false, ChartType.ZBAR);
            area.inheritFrom(parent);
            area.setSpacing(0);
            area.setLabelWidth(labelWidth);
            area.setRowCount(1);
            area.setLeftPadding(parent.getLeftPadding());
            area.setRightPadding(parent.getRightPadding());
            area.setAxisVisible(parent.getChartType() == ChartType.LINE);
            area.setFillEnabled(true);
            area.setFillTarget(childSettings.getFillTarget());
            area.setIndices(childSettings.getIndices());


            SeriesLayout range = extraSeries.computeLayout(area);
            if (range == null) {
                result = false;

            } else {
                range.setOffset(dataSize);
                ValueRange area1 = buildValueRangeFor(range, extraSeries, null);
                // The band's value range always starts at zero, whatever its smallest value.
                area1.setMinValue(0);

                extraSeries.bindRange(range, area1);
                result = extraSeries.render(canvas, textSize, cursor, area, range);

            }

            if (!result) {
                labelWidth = 0;
                spacing = 0;
                height += axisWidth;

            }

        }
        childSettings.setSpacing(spacing);
        childSettings.setLabelWidth(labelWidth);
        childSettings.setExtraSeriesHidden(!result);

        return height;
    }


    /**
     * Returns 0 without the band. Otherwise it is 20% of the height, or 30% with a left axis on a
     * display wider than tall; e.g. a height of 400 gives 80 or 120.
     */
    private static int computeAxisWidth(boolean rightAxis, int height, boolean withExtra) {
        int axisWidth = 0;
        if (withExtra) {
            DisplayMetrics metrics = ViewUtils.getDisplayMetrics();

            double ratio = 0.2;
            if (!rightAxis && metrics.widthPixels > metrics.heightPixels) {
                ratio = 0.3;
            }
            axisWidth = (int) (height * ratio);
        }
        return axisWidth;
    }


    /**
     * Text size and bounds are refreshed only when the view range's label index is 0. The main
     * series is drawn only if neither fitScaler nor the study collection's handleLayout returns
     * true. Otherwise false is returned and paint stops. Trader lines adjust the y scale before
     * rendering.
     */
    private boolean drawSeriesWithRenderer(Canvas canvas, float textSize, ChartColorScheme cursor, ChartSettings parent, SeriesLayout range, ChartLabel dataPoint) {
        BarChartRenderer renderer = this.renderer;
        if (dataPoint.getIndex() == 0) {
            renderer.applyTextSize(textSize);
            renderer.refreshBounds(range);
        }

        ChartType chartType = parent.getChartType();

        if (!range.fitScaler(renderer, chartType, dataPoint) &&
                (seriesCollection == null || !seriesCollection.handleLayout(range, ChartType.LINE, dataPoint))) {

            if (traderPainter != null) {
                traderPainter.adjustYScaler(range, textSize);
            }
            range.setSelected(true);
            boolean result = renderer.render(canvas, textSize, cursor, parent, range);
            if (ChartPresenter.chartEnabled) {
                drawDebugText(canvas, cursor, parent, range);
            }
            return result;
        }

        return false;
    }


    /**
     * Switches to text size 11 for the debug line and restores the previous size afterwards.
     */
    private void drawDebugText(Canvas canvas, ChartColorScheme cursor, ChartSettings parent, SeriesLayout range) {
        ChartScale scaler = parent.getScaleHandler();
        float bs = scaler.getBarSize();
        float w = scaler.getDataOffset();
        float sf = scaler.getScaleFactor();
        paint.setColor(cursor.getVolumeColor());
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        float textSize = paint.getTextSize();
        paint.setTextSize(11);

        canvas.drawText("bs=" + bs + "; do=" + w + "; sf=" + sf, range.getX() + 10, range.getY() - 11, paint);
        paint.setTextSize(textSize);
    }

    /**
     * The time span is narrowed to the latest start and earliest end across the main series and
     * the studies. The layout therefore covers only times that every series has.
     */
    private SeriesLayout createLayout(ChartSettings area, ChartSeries dataPoints, int calendarHeight) {

        long endTime = dataPoints.getEndTime();
        long startTime = dataPoints.getStartTime();

        if (seriesCollection != null) {
            endTime = Math.min(endTime, seriesCollection.getMinEnd());
            startTime = Math.max(startTime, seriesCollection.getMaxStart());
        }
        SeriesLayout range = renderer.computeLayoutRange(area, endTime, startTime, false, calendarHeight);
        range.setOffset(dataPoints.getSize());
        // The value range is taken over the bars the layout shows.
        range.computeVisibleRange(dataPoints.getSize());
        ValueRange area1 = buildValueRangeFor(range);
        renderer.bindRange(range, area1);
        return range;
    }


    private ValueRange buildValueRangeFor(SeriesLayout range) {
        return buildValueRangeFor(range, renderer, seriesCollection == null ? null : seriesCollection.getPlots());
    }

    /**
     * If nothing was included, both sentinels remain and the range becomes 0..1; if one side is
     * missing, it copies the other. A flat range is widened by 10% each way, e.g. 500 becomes
     * 450..550, but a flat 0 stays 0..0.
     */
    private static ValueRange buildValueRangeFor(SeriesLayout range, BarChartRenderer mainRenderer, List<? extends BarChartRenderer> renderers ) {
        ValueRange result = new ValueRange();
        if (mainRenderer != null) {
            addRendererRange(result, mainRenderer, range);
        }
        if (renderers != null) {
            for (BarChartRenderer view : renderers) {
                addRendererRange(result, view, range);
            }
        }
        if (result.getMinValue() == Long.MAX_VALUE && result.getMaxValue() == Long.MIN_VALUE) {
            result.setMinValue(0);
            result.setMaxValue(1);
        } else if (result.getMinValue() == Long.MAX_VALUE) {
            result.setMinValue(result.getMaxValue());
        } else if (result.getMaxValue() == Long.MIN_VALUE) {
            result.setMaxValue(result.getMinValue());
        }

        if (result.getMinValue() == result.getMaxValue()) {
            long value = result.getMinValue();
            result.setMinValue(Math.round(value * 0.9));
            result.setMaxValue(Math.round(value * 1.1));
        }
        return result;
    }

    /**
     * Walks the layout's indices, stopping at the series size. ZBAR points widen the range from 0
     * to their getTimestamp value, LINE points add that value alone, and other types add the whole
     * candle through ChartData.includeBar.
     */
    private static void addRendererRange(ValueRange range, BarChartRenderer seriesRenderer, SeriesLayout layout) {
        int start = layout.getFirstIndex();
        int end = layout.getLastIndex();
        ChartSeries auxData = seriesRenderer.getDataSet();
        ChartType chartData = auxData.getChartType();
        int size1 = auxData.getSize();
        while (start <= end && start < size1) {
            if (chartData == ChartType.ZBAR) {
                range.include(0, auxData.getTimestamp(start));
            } else if (chartData == ChartType.LINE) {
                long timestamp = auxData.getTimestamp(start);
                range.include(timestamp, timestamp);
            } else {
                ChartData.includeBar(auxData.getCandle(start), range);
            }
            start++;
        }
    }


    /**
     * Overlay studies are drawn onto the main area with its axis hidden, then the separate panes
     * below it.
     */
    private boolean drawExtraSeries(Canvas canvas, ChartSettings parent, float textSize, ChartColorScheme cursor, ChartSettings childSettings, SeriesLayout range, int x, int y, int width, int headerHeight) {
        if (seriesCollection != null) {
            childSettings.setAxisVisible(false);
            if (!seriesCollection.renderAll(canvas, textSize, cursor, childSettings, range)) {
                return false;
            }
            if (!drawSubSeries(canvas, parent, textSize, cursor, childSettings, range, x, y, width, headerHeight)) {
                return false;
            }
        }
        return true;
    }


    /**
     * Each separate pane gets its own settings and a layout over the collection's shared time
     * span, limited to the main layout's first and last index so the panes line up with the main
     * bars. One value range is built with the first layout's indices and bound to every pane, so
     * all panes share a y scale. Returns true without drawing when the parent is empty, there are
     * no panes, or a time bound is still a Long sentinel.
     */
    private boolean drawSubSeries(Canvas canvas, ChartSettings parent, float textSize, ChartColorScheme cursor, ChartSettings childSettings, SeriesLayout mainRange, int x, int y, int width, int headerHeight) {
        List<BarChartRenderer> renderers = getRenderers();

        if (parent.isEmpty() || renderers == null) {
            return true;
        }

        long minTime = seriesCollection.getSeparateMinEnd();
        long maxTime = seriesCollection.getSeparateMaxStart();

        if (minTime == Long.MIN_VALUE || minTime == Long.MAX_VALUE || maxTime == Long.MIN_VALUE || maxTime == Long.MAX_VALUE) {
            return true;
        }

        int viewCount = renderers.size();

        if (viewCount <= 0) {
            return true;
        }

        ChartType chartType = parent.getChartType();
        int seriesIndex = mainRange.getSeriesIndex();
        int firstIndex = mainRange.getFirstIndex();
        int lastIndex = mainRange.getLastIndex();

        List<ChartSettings> settingsList = new ArrayList<ChartSettings>();

        List<SeriesLayout> ranges = new ArrayList<SeriesLayout>();
        for (int i = 0; i < viewCount; i++) {
            BarChartRenderer auxView = renderers.get(i);

            ChartType chartData = auxView.getDataSet().getChartType();
            // A pane without its own chart type takes the parent's.
            if (chartData == null) {
                chartData = chartType;
            }
            ChartSettings auxSettings = new ChartSettings(x, y, width, headerHeight, false, chartData);
            auxSettings.inheritFrom(parent);
            auxSettings.setLabelWidth(childSettings.getLabelWidth());
            auxSettings.setSpacing(seriesIndex);
            auxSettings.setLeftPadding(parent.getLeftPadding());
            auxSettings.setRightPadding(parent.getRightPadding());
            auxSettings.setFillEnabled(childSettings.isFillEnabled());
            auxSettings.setRowCount(1);

            auxView.applyTextSize(textSize);
            SeriesLayout auxRange = auxView.computeLayoutRange(auxSettings, minTime, maxTime, false, headerHeight);
            // Only the first pane's layout is marked visible.
            auxRange.setVisible(i == 0);
            auxRange.setRange(firstIndex, lastIndex);

            settingsList.add(auxSettings);
            ranges.add(auxRange);
        }


        ValueRange area = buildValueRangeFor(ranges.get(0), null, renderers);

        for (int i = 0; i < viewCount; i++) {
            BarChartRenderer auxView = renderers.get(i);
           auxView.bindRange(ranges.get(i), area);
        }


        for (int i = 0; i < viewCount; i++) {
            BarChartRenderer auxView = renderers.get(i);
            if (!auxView.render(canvas, textSize, cursor, settingsList.get(i), ranges.get(i))) {
                return false;
            }
        }
        return true;
    }


    private List<BarChartRenderer> getRenderers() {
        return seriesCollection == null ? null : seriesCollection.getSeparatePanes();
    }





    /**
     * Computed once from the smaller screen side, less room for a label as wide as the sample text
     * plus 3 pixels and the left border. The integer division by the optimal bar width comes
     * before the 5% cut, e.g. 987/18 = 54, times 0.95 is 51. Later calls reuse this value whatever
     * font height they pass, and it is doubled when an extended session ID is given and extended
     * data is on.
     */
    public static int getMaxBarsCount(Context context, int fontHeight, String extendedSessionID) {
        if (maxBarsCount < 0) {
            int minSide = ViewUtils.getMinSide(context);
            String extremeLabel = "8.8888";

            int fontWidth = BarChartRenderer.measureTextWidth(extremeLabel, fontHeight);


            int leftGap = fontWidth + 3;
            int width = minSide - leftGap - LEFT_BORDER;
            maxBarsCount = (int) (width / BAR_OPTIMAL_WIDTH * 0.95);
            LogUtils.logRecord("minSide=" + minSide + "; fontHeight=" + fontHeight + "; fontWidth=" + fontWidth + "; leftGap=" + leftGap +
                    "; width=" + width + "; chartBarOptimalWidth(6dp)=" + ChartPainter.BAR_OPTIMAL_WIDTH + " => MAX_BARS_COUNT=" + maxBarsCount);
        }
        boolean extended = LogUtils.isNotEmpty(extendedSessionID) && TimeSeriesData.isExtended;

        return extended ? maxBarsCount *2 : maxBarsCount;
    }

    public String getTouchText(MotionEvent event, PointF offset) {
        return renderer.getTouchText(event, offset);
    }

    /**
     * Only valid on a primary painter built with a trader model; otherwise traderPainter is null.
     */
    boolean onTraderTouch(MotionEvent event, PointF offset) {
        return traderPainter.onTouch(event, offset);
    }

    /**
     * Renders the data's extra chart series with the main renderer as its third constructor
     * argument. Its outline is a horizontal line along the top, from startX to x plus the line
     * width, and a vertical line at x.
     */
    private class ExtraSeriesPainter extends BarChartRenderer {


        ExtraSeriesPainter(TimeSeriesData data, boolean secondaryMode) {
            super(data.getExtraChartData(), !secondaryMode, renderer);
        }

        @Override protected void drawBarOutline(int startX, int x, int top, int bottom, SeriesLayout range) {
            drawCursorLine(startX, top, x + range.getLineWidth(), top, false, false);
            drawCursorLine(x, top, x, bottom, false, true);
        }


    }

}
