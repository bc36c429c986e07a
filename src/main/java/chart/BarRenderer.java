/*
 * Lays out a bar or line chart over a ChartSeries and runs its drawing passes, while subclasses
 * supply every drawing primitive and measurement. The constructor maps each annotation point's
 * time to an index of the primary LabelBuilder and keeps that mapping in barLevels; a renderer
 * built from another one reuses both. computeLayout and computeLayoutRange build a SeriesLayout
 * holding an index-to-x Scaler and a value-to-y Scaler, and pan the bars so they fill the plot.
 * drawContent then uses that layout: when isShowGrid is set it draws only the label column,
 * otherwise it draws grid lines, axis ticks, series, point labels, crosshair and outline in that
 * order. Each pass checks isRunning between steps and reports false once it stops. Step sizes come
 * from niceStep, which picks 1, 2 or 5 times a power of ten.
 */
package chart;

import android.graphics.LinearGradient;
import android.graphics.Shader;

import app.LogUtils;
import app.NumberUtils;
import pricing.PriceRule;
import pricing.TradingControl;

import java.util.ArrayList;
import java.util.List;

/**
 * Base bar chart renderer: layout, scaling and axis calculations.
 * The actual drawing primitives are supplied by subclasses.
 */
public abstract class BarRenderer {
    /**
     * 步长倍数序列：1、2、5，再按 10 的幂放大。
     */
    private static final int[] NICE_STEPS = { 1, 2, 5 };
    /**
     * 图表的实体数据集合。
     */
    protected final ChartSeries dataSet;
    /**
     * 主刻度构造器，产出刻度索引与标签。
     */
    private final LabelBuilder primaryAxis;
    /**
     * 可选的次刻度构造器（仅在主刻度跨日时创建）。
     */
    private final LabelBuilder secondaryAxis;
    /**
     * 每个标注点在主刻度中的索引缓存（-1 表示未找到）。
     */
    private final int[] barLevels;
    /**
     * 是否请求显示次刻度。
     */
    private final boolean secondaryEnabled;
    /**
     * Set on each drawSeriesByMode pass: true when the slot at index -1 starts at or right of the
     * plot's left x, or its right half-bar edge lies more than 10% of the plot width past x; false
     * until the first pass.
     */
    private boolean atEdge;

    /**
     * 指示当前布局是否贴近数据边缘。
     *
     * @return true 表示贴近边缘。
     */
    public boolean isAtEdge() {
        return atEdge;
    }

    /**
     * @return 当前图表使用的数据集。
     */
    public ChartSeries getDataSet() {
        return dataSet;
    }

    /**
     * 是否为堆积样式；默认为 false，由具体实现覆盖。
     *
     * @return 是否堆积模式。
     */
    protected boolean isStacked() {
        return false;
    }

    /**
     * Scale applied to the minimum label spacing; defaults to 1.
     *
     * @return 用于换算最小标签间距的缩放比。
     */
    protected float getLabelScale() {
        // getMinBarWidth multiplies its 50-pixel floor by this value, so 2 raises that floor to
        // 100 pixels.
        return 1.0F;
    }

    /**
     * Gap scale; half of it insets the value axis range. Defaults to 1.
     *
     * @return 间距系数。
     */
    protected float getBarGapScale() {
        // With the default 1, computeLayoutRange insets each end of the value Scaler's pixel range
        // by 0.5 before casting to long.
        return 1.0F;
    }

    /**
     * 绘制柱线前的准备钩子；默认空实现。
     */
    protected void onPrepare(ChartArea settings, ChartType barType, SeriesLayout layout) {
    }

    /**
     * 创建渲染器并选择性继承既有的主刻度构造器与索引缓存。
     */
    public BarRenderer(ChartSeries dataSet, boolean showSecondary, BarRenderer source) {
        // Passing a source shares its primary LabelBuilder and barLevels array by reference
        // without recomputing them, so the source must hold the same points as dataSet; a null
        // source builds both anew.
        this(
                dataSet,
                showSecondary,
                source == null ? null : source.primaryAxis,
                source != null ? source.barLevels : null);

    }

    /**
     * 内部构造入口：负责创建刻度构造器并复用或重算标注点索引。
     */
    private BarRenderer(ChartSeries dataSet, boolean showSecondary,
                        LabelBuilder sharedAxis, int[] sharedIndices) {
        this.dataSet = dataSet;
        // The secondary axis below depends on this builder, so it must be assigned first.
        this.primaryAxis = (sharedAxis == null) ? new LabelBuilder(dataSet) : sharedAxis;
        // Secondary axis only when requested and the primary axis rolls over dates
        this.secondaryAxis = showSecondary && primaryAxis.isDateRollover() ?
                new LabelBuilder(dataSet, true) : null;
        // 首次渲染时生成映射，后续调用直接重用
        if (sharedIndices == null) {
            // One entry per annotation point; -1 marks a point whose time has no primary-axis
            // index, and drawAxisLabels aborts on it.
            int candleCount = this.dataSet.getPointCount();
            this.barLevels = new int[candleCount];
            int pos = 0;
            for (int i = 0; i < candleCount; i++) {
                // A -1 from the previous search would be a useless start position, so the next
                // search restarts from index 0.
                if (pos == -1) {
                    pos = 0;
                }
                long timestamp = this.dataSet.getPoint(i).getTime();
                // 从上一个位置继续查找
                pos = primaryAxis.findIndexAfter(timestamp, pos);
                barLevels[i] = pos;
            }
        } else {
            // 复用传入的对齐结果
            this.barLevels = sharedIndices;
        }
        // Kept apart from secondaryAxis, so hasSecondaryAxis needs both the request and a built
        // axis.
        this.secondaryEnabled = showSecondary;
    }

    /**
     * 根据可用宽度计算步长，并把数据集的范围对齐到该步长的整数倍。
     */
    public void alignScroll(ChartSettings settings, int i, boolean alignCenter) {
        // n reserves left space for the axis labels only when alignCenter is set, matching the
        // leftMargin that computeLayoutRange adds for an individual range.
        int n = 0;
        int d = getLabelPadding();
        // A non-negative right margin is used as given; -1 or less falls back to half the label
        // padding, so padding 40 gives 20.
        int endPadding = settings.getMarginRight() > -1 ? settings.getMarginRight() : d / 2;
        if (alignCenter) {
            // The label space doubles only when the secondary axis was requested, built and has at
            // least one label.
            boolean isTwinAxis = secondaryEnabled && secondaryAxis != null && secondaryAxis.getLabelCount() > 0;
            if (isTwinAxis) {
                d *= 2;
            }
            n = d + 2;
        }
        // Example: i 400, padding 40, alignCenter with one axis gives n 42 and endPadding 20, so
        // the step is fitted to 338 pixels.
        long l = computeStep(i - n - endPadding);
        long endTimestamp = this.dataSet.getEndTime();
        long startTimestamp = this.dataSet.getStartTime();
        // Empty data is excluded by this condition
        if (startTimestamp != Long.MIN_VALUE && endTimestamp != Long.MAX_VALUE) {
            long timestamp = 0;
            // The end time is snapped to a multiple of the step: a positive end rounds up (end 25,
            // step 10 gives 30), a non-positive end rounds down (end -25 gives -30), and 0 stays
            // 0.
            if (endTimestamp > 0) {
                while (timestamp < endTimestamp) {
                    timestamp += l;
                }
            } else {
                while (timestamp > endTimestamp) {
                    timestamp -= l;
                }
            }
            // niceStep returns at least 1, so the loops above always terminate and the range gets
            // a positive step.
            this.dataSet.setRange(timestamp, l);
        }
    }

    /**
     * Renders the chart: clip, grid, axes, bars, labels and outline.
     *
     * @return false if rendering stopped early.
     */
    protected boolean drawContent(ChartArea area, SeriesLayout chartLayout) {
        // The renderers get the area as ChartArea; its values are held by ChartSettings.
        ChartSettings settings = (ChartSettings) area;
        // The layout's bounds are read once and reused for clipping, the crosshair and the
        // outline.
        int x = chartLayout.getX();
        int right = chartLayout.getRight();
        int top = chartLayout.getTop();
        int y = chartLayout.getY();
        // Clipping happens before the time-range check, so an empty data set still gets clipArea
        // before the method returns false.
        clipArea(x, y, right, top);
        long endTimestamp = dataSet.getEndTime();
        long startTimestamp = dataSet.getStartTime();
        // Require valid time range
        if (startTimestamp != Long.MIN_VALUE && endTimestamp != Long.MAX_VALUE) {
            // The label padding serves as the row height for every text row drawn below.
            final int referenceValue = getLabelPadding();
            // In this mode only the label column and its bar are drawn; grid, series and outline
            // are skipped.
            if (settings.isShowGrid()) {
                if (!isRunning()) {
                    return false;
                }
                drawLabels(settings, referenceValue, chartLayout);
                return isRunning();
            }
            // Grid lines run first so bars and labels paint over them; a false result from any
            // step skips the rest.
            if (!drawGridLines(settings, referenceValue, dataSet.getMaxTime(), chartLayout)) {
                return false;
            }
            if (!drawAxisTicks(settings, referenceValue, chartLayout)) {
                return false;
            }
            if (!drawSeriesByMode(settings, settings.getBarType(), chartLayout)) {
                return false;
            }
            if (!isRunning()) {
                return false;
            }
            // Annotation point labels are drawn only when the settings are visible, and a false
            // result stops the whole pass.
            if (settings.isVisible()) {
                final boolean axisGlyphs = drawAxisLabels(referenceValue, chartLayout);
                if (!axisGlyphs) {
                    return false;
                }
            }
            // The crosshair is drawn with refresh false only while the data set has a view range.
            if (dataSet.getViewRange() != null) {
                drawCrosshair(x, top, false);
            }
            if (!isRunning()) {
                return false;
            }
            // The outline comes last so its lines sit on top of the bars at the plot edges.
            drawBarOutline(x, right, top, y, chartLayout);
            return isRunning();
        }
        // Reached only when the data set has no valid time range.
        return false;
    }

    /**
     * 勾画绘图区的左、右、下边线。
     */
    protected void drawBarOutline(int x0, int x, int y0, int y, SeriesLayout chartLayout) {
        // 左边画竖线
        drawRectOutline(x0 - 1, y0, x0 - 1, y);
        // 右边画竖线
        drawRectOutline(x, y0, x, y);
        // 下边画横线
        drawRectOutline(x0, y, x, y);
    }

    /**
     * Redraws only the point at the plot's top-left corner.
     */
    public void refreshBounds(SeriesLayout chartLayout) {
        // Redraws the crosshair point alone with refresh true, without running a full drawContent
        // pass.
        drawCrosshair(chartLayout.getX(), chartLayout.getTop(), true);
    }

    /**
     * Draws the bar under the label column together with its label.
     */
    protected void drawLabels(ChartSettings settings, int d, SeriesLayout chartLayout) {
        ChartType mode = settings.getBarType();
        int x = chartLayout.getX();
        int right = chartLayout.getRight();
        int w = chartLayout.getWidth();
        int y = chartLayout.getTop();
        int bottom = chartLayout.getY();
        // lineWidth is the layout's count, subtracted from each bar's right edge when deciding
        // which bar lies under the label column.
        int lineWidth = chartLayout.getCount();
        int barWidth = chartLayout.getPointCount();
        Scaler x1 = chartLayout.getScaler();
        Scaler v = chartLayout.getActiveScaler();
        // The minimum column is turned into a label x that adjustLabelX moves when it lies within
        // getMinBarWidth of either plot end.
        int xIn = adjustLabelX(x, w, settings.getMinColumn());
        int v0 = settings.getMaxColumn();
        // Pixel width of one bar slot from the index Scaler; its half is the distance from a bar's
        // center to each edge.
        float dps = x1.getEffectiveScale(); // One bar width
        float w0 = dps / 2;
        int vImage = settings.getColorIndex();
        int size = this.dataSet.getSize();
        long ti = this.dataSet.getMaxTime();
        // Find the bar under the label column; -1 if there is none
        int lastIndex = -1;
        // The first bar whose right edge, less lineWidth, passes the label x is chosen, or the
        // last bar; if a bar's left edge passes the right bound first, the previous bar is taken.
        // Example: centers 10, 20, 30, half width 5, lineWidth 0, label x 22 picks index 1.
        for (int i = 0; i < size; i++) {
            float xi = x1.toPixelFloat(i);
            if (xIn < xi + w0 - lineWidth || i == size - 1) {
                lastIndex = i;
                break;
            }
            if (xi - w0 > right) {
                lastIndex = i - 1;
                break;
            }
        }
        // When the first visible slot already lies past the right bound the index stays -1 and
        // nothing is drawn.
        if (lastIndex != -1) {
            Tick y1 = this.dataSet.getCandle(lastIndex);
            float yi = x1.toPixelFloat(lastIndex);
            drawFilledBar(x, right, y, bottom, dps);
            try {
                // LINE mode draws a guide at the close price's pixel, ZBAR draws no bar item, and
                // the other modes draw the OHLC bar.
                if (ChartType.LINE == mode) {
                    drawGuide(yi, v.toPixel(y1.getClose()));
                } else if (ChartType.ZBAR != mode) {
                    drawBarItem(chartLayout, mode, barWidth, v, y1, yi, w0);
                }
                drawGradientBar(xIn, v0, x, right, y, bottom);

            } finally {
                // drawFrame runs even if a drawing call throws, closing the drawFilledBar call
                // made before the try.
                drawFrame(settings, chartLayout);
            }
            // drawTooltip returns an offset; any value other than settings.getColorIndex() is
            // passed to settings.scrollBy.
            int off = drawTooltip(lastIndex, xIn, y1,
                    primaryAxis.getTimestamp(lastIndex), ti, mode, this.dataSet.getIndicatorSet(), d, settings, chartLayout);
            if (off != vImage) {
                settings.scrollBy(off);
            }
        }
    }

    private void drawBarItem(SeriesLayout chartLayout, ChartType mode, int barWidth, Scaler v, Tick y, float yi, float w0) {
        // Ticks without OHLC values are skipped; the four prices go through the value Scaler and
        // the bar spans center ± half width.
        if (y.hasOhlc()) {
            drawBarSegment(yi, v.toPixelFloat(y.getHigh()), v.toPixelFloat(y.getLow()), yi - w0,
                    yi + w0, v.toPixelFloat(y.getOpen()),
                    v.toPixelFloat(y.getClose()), barWidth, mode, y, chartLayout);
        }
    }

    private boolean drawAxisLabels(int d, SeriesLayout chartLayout) {
        // With no annotation points nothing is drawn and the method returns true.
        int size = dataSet.getPointCount();
        final int steps = 5;
        if (size > 0) {
            int x = chartLayout.getX();
            int r = chartLayout.getRight();
            int y = chartLayout.getTop();
            int b = chartLayout.getY();
            // drawRect is paired with the endClip call in the finally block, which runs even on an
            // early return.
            drawRect(x, r, y, b);
            try {
                // Right edge of the last label in each of the stacked rows
                float[] levels = new float[steps];
                for (int i = 0; i < levels.length; i++) {
                    levels[i] = 0;
                }
                Scaler xScaler = chartLayout.getScaler();
                Scaler yScaler = chartLayout.getActiveScaler();
                for (int i = 0; i < size; i++) {
                    AnnotationData point = this.dataSet.getPoint(i);
                    // One point without a primary-axis index aborts the whole label pass with
                    // false, which also stops drawContent.
                    int lastIndex = barLevels[i];
                    if (lastIndex == -1) {
                        return false;
                    }

                    int center = xScaler.toPixel(lastIndex);
                    // 计算传入的文本的像素长度
                    String label = point.getText();
                    float length = measureText(label);
                    // Labels are centered on their bar unless they would cross a plot edge.
                    // Example: center 10, plot x 0, length 30 gives 10 - 15 < 0, so the label runs
                    // from 10 to 40 with flag 1.
                    float yt = center - length / 2;
                    float r1 = center + length / 2;
                    int flag = 0;
                    // 文本超出左右边界时改为单侧对齐
                    if (center - length / 2 < x) {
                        flag = 1; // Right
                        yt = center;
                        r1 = center + length;
                    } else if (center + length / 2 > r) {
                        flag = -1; // Left
                        yt = center - length;
                        r1 = center;
                    }
                    // Only "x" and "f" points get a label
                    String flag0 = point.getFlag();
                    // An "x" label goes into the first row that is empty or whose last label ends
                    // left of this one's start; row j sits d × j above the bottom less the label
                    // height, and with all five rows taken the label is dropped.
                    if ("x".equals(flag0)) {
                        // Put the label into the first row where it does not overlap
                        for (int j = 0; j < steps; j++) {
                            if (levels[j] == 0 || levels[j] < yt) {
                                if (!isRunning()) {
                                    return false;
                                }
                                drawTextAt(center, b - d * j - getLabelHeight(), b, flag, label);
                                levels[j] = r1;
                                break;
                            }
                        }
                    } else if ("f".equals(flag0)) {
                        // An "f" label sits at the pixel of the value dataSet.getTimestamp returns
                        // for the mapped index, raised by half the label height.
                        int down = yScaler.toPixel(this.dataSet.getTimestamp(lastIndex));
                        if (!isRunning()) {
                            return false;
                        }
                        drawTextAt(center, down - getLabelHeight() / 2, down, flag, label);
                    }
                }

            } finally {
                endClip();
            }
        }

        return true;
    }

    /**
     * Draws the visible bars in the given mode.
     *
     * @return false if rendering stopped early.
     */
    protected boolean drawSeriesByMode(ChartSettings settings, ChartType mode, SeriesLayout chartLayout) {
        int x = chartLayout.getX();
        int r = chartLayout.getRight();
        int y = chartLayout.getTop();
        int b = chartLayout.getY();
        int extra = chartLayout.getDataEnd();
        int lineWidth = chartLayout.getCount();
        int count = chartLayout.getPointCount();
        Scaler x0 = chartLayout.getScaler();
        Scaler v = chartLayout.getActiveScaler();
        // A single-color fill is passed to drawBarRect only when the point count is at least 4 and
        // both the layout's getDataEnd and getCount are zero.
        boolean singleColor = count >= 4 && extra == 0 && lineWidth == 0;
        float dps = x0.getEffectiveScale(); // One bar width
        float w0 = dps / 2;
        // cramp marks bars narrower than 2 pixels once getDataEnd and getCount are taken off the
        // slot width; such z-bars collapse to one line.
        boolean cramp = dps - extra - lineWidth < 2.0f;
        // Paired with drawFrame in the finally block, which runs even after an early false return.
        drawFilledBar(x, r, y, b, dps);
        try {
            onPrepare(settings, mode, chartLayout);
            float sf = x0.getZoom();
            boolean lineMode = ChartType.LINE == mode;
            // LINE and BAR keep the full half width; other modes shrink it by lineWidth ×
            // sqrt(zoom) when zoom is at least 1, else by lineWidth × zoom. Example: half width 6,
            // lineWidth 1, zoom 4 gives 4; zoom 0.5 gives 5.5.
            float hw = (lineMode || ChartType.BAR == mode) ? w0 : w0 - lineWidth * (!(sf < 1) ? (float) Math.sqrt(sf) : sf);
            // Index -1 is the empty slot just left of the first bar; its right half-bar edge feeds
            // atEdge and setLastX.
            float xi0 = x0.toPixelFloat(-1);
            float xi1 = xi0 + w0;
            int w = chartLayout.getWidth();
            atEdge = xi0 >= x || xi1 - x > w * 0.2f / 2;

            int fromIndex = chartLayout.getFirstIndex();
            int lastIndex = chartLayout.getLastIndex();
            // Line segments join neighbouring points, so the range is widened by one point on each
            // side, clamped to the data set's ends.
            if (lineMode) {
                // Lines also need the neighbours just outside the visible range
                if (fromIndex > 0) {
                    fromIndex--;
                }
                if (lastIndex < getDataSet().getSize() - 1) {
                    lastIndex++;
                }
            }

            for (int i = fromIndex; i <= lastIndex; ++i) {
                // Checked before every bar, so a stop request ends the loop mid-series.
                if (!isRunning()) {
                    return false;
                }
                float xi = x0.toPixelFloat(i);
                if (lineMode) {
                    long ti = this.dataSet.getTimestamp(i);
                    // Long.MAX_VALUE marks a point with no value; it is skipped, leaving a gap.
                    if (ti == Long.MAX_VALUE) {
                        continue;
                    }
                    drawRangeBar(xi, b, v.toPixel(ti));
                } else if (ChartType.ZBAR == mode) {
                    long ti = this.dataSet.getTimestamp(i);
                    if (ti == Long.MAX_VALUE) {
                        continue;
                    }
                    // z-bar renders from 0 to value
                    int yi1 = v.toPixel(ti);
                    int y0 = v.toPixel(0L);
                    int y11 = Math.min(yi1, y0);
                    int y12 = Math.max(yi1, y0);
                    int yi0 = Math.max(y11, y);
                    yi1 = Math.min(y12, b);
                    float left = cramp ? xi : xi - hw;
                    float right = cramp ? xi : xi + hw;
                    drawBarRect(left, right, yi1, yi0, cramp ? false : singleColor, this.dataSet.getCandle(i));
                } else {
                    // Other modes draw OHLC bars, passing the layout's point count and the
                    // mode-adjusted half width.
                    drawBarItem(chartLayout, mode, count, v, this.dataSet.getCandle(i), xi, hw);
                }
            }
            // Drag limits, scroll offset and last x are updated only for a selected layout, after
            // all bars are drawn.
            if (chartLayout.isSelected()) {
                int size = this.dataSet.getSize();
                updateDragLimits(settings, x, r, x0, dps, size);
                updateScrollOffset(settings, x, r, x0, w0, size);
                settings.setLastX(xi1);
            }
            return true;
        } finally {
            drawFrame(settings, chartLayout);
        }
    }

    /**
     * Updates the drag limits and bar scale of the scale handler.
     */
    private void updateDragLimits(ChartSettings settings, int x, int r, Scaler x0, float dps, int size) {
        // Hovering extends the first and last bars by half a bar, matching the ±0.5 index widening
        // computeLayoutRange applies on hover.
        boolean hovered = settings.isHovered();

        float w0 = dps / 2;
        float left0 = x0.toPixelFloat(0);
        float right0 = x0.toPixelFloat(size - 1);
        float leftBarLeft = left0 - (hovered ? w0 : 0);
        float rightBarRight = right0 + (!hovered ? 0 : w0);
        int plotW = r - x;
        boolean canPanFromLeft = settings.isExtended();
        float limitLeftX = x;
        // The left limit moves inward by 20% of the plot width, or one bar if wider, when
        // back-panning is allowed or the first bar already starts more than a bar right of x.
        // Example: width 500, bar 10 gives x + 100.
        if (canPanFromLeft || leftBarLeft > x + dps) {
            limitLeftX = x + Math.max(plotW * 0.2f, dps);
        }
        float limitRightX = r;
        // Diagnostic logging runs only while TradingControl.isLoginPending() returns true.
        boolean debug = TradingControl.isLoginPending();
        if (debug) {
            LogUtils.logMessage("oneBarWidth=" + dps +
                    "; canPanBack=" + canPanFromLeft +
                    "; plotLeftX=" + x +
                    "; firstBarX=" + left0 +
                    "; lastBarX=" + right0 +
                    "; firstBarLeftX=" + leftBarLeft +
                    "; lastBarRightX=" + rightBarRight +
                    "; plotWidth=" + plotW +
                    "; limitLeftX=" + limitLeftX +
                    "; limitRightX=" + limitRightX);
        }
        // Adjust limits by real chart scale factor
        double sf = settings.getScaleFactor();
        // Below scale 1 the left limit becomes x + plotW × sf; example: width 500, sf 0.6 gives r
        // - 200.
        if (sf < 1.0) {
            float rightExtend = (float) (plotW - plotW * sf);
            limitLeftX = r - rightExtend;
            if (debug) {
                LogUtils.logMessage(" chartWidthScaleFactor=" + sf + "; rightExtend=" + rightExtend + " => limitLeftX=" + limitLeftX);
            }
        }
        // Convert pixel bounds into drag distances
        float minDrag = (limitRightX - rightBarRight);
        float maxDrag = limitLeftX - leftBarLeft;
        if (debug) {
            LogUtils.logMessage("  drag limits: min=" + minDrag + "; max=" + maxDrag);
        }
        ChartScale scale = settings.getScaleHandler();
        // Clamping keeps min ≤ 0 ≤ max, so the current position is always inside the limits.
        scale.setLimits(Math.min(0, minDrag), Math.max(0, maxDrag));

        // Plot pixels per pixel of bar span; with back-panning it is reduced to 80%.
        float pxPerIndex = plotW / (rightBarRight - leftBarLeft);
        scale.setBarScale(dps, canPanFromLeft ? pxPerIndex * 0.8f : pxPerIndex, plotW);
        scale.setInset(dps);
    }

    /**
     * Sets the scroll offset by which the bar after the last one reaches past the plot's right edge.
     */
    private void updateScrollOffset(ChartSettings settings, int x, int r, Scaler x0, float w0, int size) {
        // Stays 0 unless the last bar is at least partly inside the plot.
        float scrollInset = 0;
        if (size > 0) {
            float rightBarCenter = x0.toPixelFloat(size - 1);
            float rightBarRightEdge = rightBarCenter + w0;
            if (rightBarCenter - w0 < r && rightBarRightEdge >= x) {
                // The slot one past the last bar is measured; example: right bound 500, that
                // slot's center 505 and half width 5 give an offset of 10.
                float phantomRightEdge = x0.toPixelFloat(size) + w0;
                if (phantomRightEdge > r) {
                    scrollInset = phantomRightEdge - r;
                }
            }
        }
        settings.getScaleHandler().setScrollOffset(scrollInset);
    }


    /**
     * Draws the time axis ticks and labels, plus the secondary axis when present.
     */
    protected boolean drawAxisTicks(ChartSettings settings, float d, SeriesLayout chartLayout) {
        int y = chartLayout.getY();
        boolean needTwoAxis =
                secondaryAxis != null;
        // Room below the plot for one label row, or two when the secondary axis was built.
        float axisSpace = needTwoAxis ? d * 2 : d;
        // Half of the height left after the label rows. Example: top 0, bottom 200, row 20 with
        // one axis gives 90, so primary labels sit at y 90.
        float nextY = (y - chartLayout.getTop() - axisSpace) / 2;
        if (!isRunning()) {
            return false;
        }
        int firstIndex = chartLayout.getFirstIndex();
        int lastIndex = chartLayout.getLastIndex();
        // Start and end for the label builders come from getVolumeAt at the first and last visible
        // indices.
        long startTime = this.dataSet.getVolumeAt(firstIndex);
        long endTime = this.dataSet.getVolumeAt(lastIndex);
        boolean animational = settings.isAnimated();
        // Calendar-period axes use six hours and up; with two axes the primary row keeps twelve
        // hours and below, since the secondary row shows days and up.
        LabelBuilder.Scale[] steps = primaryAxis.usesCalendarPeriod()
                ? LabelBuilder.Scale.sixHourAndUp
                : (needTwoAxis
                ? LabelBuilder.Scale.upToTwelveHour
                : LabelBuilder.Scale.allScales);
        primaryAxis.build(steps, startTime, endTime, animational);
        int size = primaryAxis.getLabelCount();
        // Draw dates axis
        LabelCollisionTracker collisionTracker = new LabelCollisionTracker();
        float y1 = y - axisSpace - nextY;
        // Later labels need a space-width gap from earlier ones, and later ticks must lie more
        // than half the width of "20:00" from earlier tick lines.
        float spaceShift = measureText(" ");
        float time24YAdjust = measureText("20:00") / 2;
        boolean highlight = chartLayout.isHighlighted();
        for (int i = 0; i < size; i++) {
            drawAxisTick(false, primaryAxis, i, highlight, collisionTracker, y1, chartLayout, spaceShift, time24YAdjust);
        }
        if (!isRunning()) {
            return false;
        }
        if (needTwoAxis) {
            LabelCollisionTracker collisionTracker0 = new LabelCollisionTracker();
            // The secondary row sits one label padding below the primary row.
            float y0 = y1 + d; // Second level
            secondaryAxis.build(LabelBuilder.Scale.dayAndUp, startTime, endTime, animational);
            int size0 = secondaryAxis.getLabelCount();
            boolean highlight0 = highlight && hasSecondaryAxis();
            for (int i = 0; i < size0; i++) {
                drawAxisTick(true, secondaryAxis, i, highlight0, collisionTracker0, y0, chartLayout, spaceShift, time24YAdjust);
            }
        }
        return true;
    }

    /**
     * 画横向的坐标线条及其数值标签。
     */
    protected boolean drawGridLines(ChartSettings settings, float letterSize, long timeRange, SeriesLayout chartLayout) {
        int left = chartLayout.getX();
        int right = chartLayout.getRight();
        int bottom = chartLayout.getY();
        int realWidth = chartLayout.getLineWidth();
        long step = chartLayout.getStep();
        Scaler yScaler = chartLayout.getActiveScaler();
        // Start at the first multiple of the step within the range
        long from = 0;
        double brockFrom = yScaler.getSrcMin();
        if (brockFrom > 0) {
            while (from < brockFrom) {
                from += step;
            }
        } else {
            while (from - step > brockFrom) {
                from -= step;
            }
        }
        // The formatter is stored on the layout so the value labels drawn elsewhere match these.
        RuleProvider provider = createTickFormatter(step, timeRange);
        RuleProvider formatter = provider;
        chartLayout.setFormatter(formatter);
        // Auto-scaled charts put value labels at the plot's right edge; otherwise at
        // settings.getDataSource().
        int lineLabelStartX = settings.isAutoScale() ? right : settings.getDataSource();
        int oneThirdWidth = realWidth - 2;
        boolean isStrictGrid = settings.isAutoScale();
        double brockTo = yScaler.getSrcMax();
        // The maximum is inclusive; each line runs from the plot's left to right plus the layout's
        // line width.
        for (; from <= brockTo; from += step) {
            int y = yScaler.toPixel(from);
            if (!isRunning()) {
                return false;
            }
            drawBarFrame(left, y, right + realWidth, y, false, false);
            if (settings.isShowAxis()) {
                boolean showLabel = false;
                // Without highlight a label is shown only if its y plus letterSize stays above the
                // plot bottom.
                if (settings.isHighlight()) {
                    showLabel = true;
                } else if (y + letterSize < bottom) {
                    showLabel = true;
                }
                if (showLabel) {
                    drawValueText(lineLabelStartX, y, oneThirdWidth, formatter.format(from, timeRange), isStrictGrid);
                }
            }
        }
        return true;
    }

    /**
     * The value axis: horizontal lines with their value labels, up to the given time bound.
     */
    protected boolean layoutValueAxis(ChartArea area, float letterSize, long bounds, SeriesLayout chartLayout) {
        // The renderers get the area as ChartArea; its values are held by ChartSettings.
        return drawGridLines((ChartSettings) area, letterSize, bounds, chartLayout);
    }

    /**
     * The time axis under the series: its ticks and their vertical lines.
     */
    protected boolean layoutSeries(ChartArea area, float letterSize, SeriesLayout chartLayout) {
        // Uses the label padding as the row height for the time axis.
        return drawAxisTicks((ChartSettings) area, getLabelPadding(), chartLayout);
    }

    /** A cursor line, drawn as the grid's frame lines are (secondary axis, vertical). */
    protected void drawCursorLine(int x0, int y0, int x1, int y1, boolean secondary, boolean vertical) {
        // Forwards to drawBarFrame, so cursor lines use the same styling as grid lines.
        drawBarFrame(x0, y0, x1, y1, secondary, vertical);
    }

    /**
     * Draws one axis tick with its label when it does not collide with earlier ones.
     *
     * @param isSecondAxis 是否为次刻度
     * @param candleAxis   提供刻度的构造器
     * @param index        index of the axis label
     */
    private void drawAxisTick(boolean isSecondAxis, LabelBuilder candleAxis, int index, boolean isShowText,
                              LabelCollisionTracker tracker, float line0, SeriesLayout chartLayout, float spaceShift, float yAdjust0) {
        // The label carries a bar index, which the index Scaler turns into the tick's x pixel.
        LabelBuilder.Label labelObject = candleAxis.getLabel(index);
        int startX = labelObject.getIndex();
        Scaler xScaler = chartLayout.getScaler();
        int xIndex = xScaler.toPixel(startX);
        // A tick is handled only inside the plot's x bounds and strictly farther than yAdjust0
        // from every recorded tick line; label 0 uses 0, so only an exact same pixel rejects it.
        if (xIndex <= chartLayout.getRight() && xIndex >= chartLayout.getX()
                && tracker.isClear(xIndex, (index == 0 ? 0 : yAdjust0))) {
            String text = labelObject.getText();
            int labelWidth = (int) measureText(text);
            // The first label needs no gap from earlier labels; later ones need the width of a
            // space.
            float y0 = index == 0 ? 0 : spaceShift;
            int halfWidth = labelWidth / 2;
            int maxX = chartLayout.getWidth();
            int startHitX = xIndex - halfWidth;
            int endHitX = xIndex + halfWidth;
            // The label must fit between pixel 0 and the layout width plus one, or it is neither
            // drawn nor recorded.
            if (startHitX >= 0 && endHitX <= maxX + 1) {
                boolean hasFit = true;
                if (!tracker.fitsRange(startHitX, endHitX, y0)) {
                    hasFit = false;
                }
                // The range is recorded even when text is hidden, so hidden labels still block
                // later overlapping ones.
                if (hasFit) {
                    if (isShowText) {
                        drawTickLabel(xIndex, line0, text, labelWidth, false, labelObject.isExtended(), labelObject.getType());
                    }
                    tracker.addRange(startHitX, endHitX);
                }
            }
            // The vertical tick line, and its point in the tracker, appear only for a visible
            // layout; otherwise later ticks skip the isClear distance test against this one.
            if (chartLayout.isVisible()) {
                drawBarFrame(xIndex, chartLayout.getTop(), xIndex, chartLayout.getY(), isSecondAxis, true);
                tracker.addPoint(xIndex);
            }
        }
    }

    /**
     * Creates the formatter for the given step.
     */
    protected RuleProvider createTickFormatter(long step, long timeRange) {
        // The step, the time range and the data set's price rule pick the format.
        return ValueFormats.chooseFormatter(step, timeRange, this.dataSet.getIndicatorSet());
    }

    /**
     * Calculates all drawing parameters for the full data range.
     */
    public SeriesLayout computeLayout(ChartSettings settings) {
        // Lays out the data set's full range at the settings' line width, with no reserved left
        // label space.
        return computeLayoutRange(settings, dataSet.getEndTime(), dataSet.getStartTime(), false, settings.getLineWidth());
    }

    /**
     * Calculates plot bounds, scalers and label steps for the given range.
     *
     * @return the layout, or null if there is no room to draw.
     */
    public SeriesLayout computeLayoutRange(ChartSettings settings, long endTimestamp,
                                           long startTimestamp, boolean individualRange, int tempSpacing) {
        final int labelPaddingAH = getLabelPadding();
        // Same right-margin rule as alignScroll: a non-negative margin as given, else half the
        // label padding.
        int rightMargin = settings.getMarginRight() > -1 ? settings.getMarginRight() : labelPaddingAH / 2;
        int leftMargin = 0;
        // Only an individual range reserves left label space: padding, doubled with a secondary
        // axis, plus 2 pixels.
        if (individualRange) {
            final int axisLabelSpace = hasSecondaryAxis() ? labelPaddingAH * 2 : labelPaddingAH;
            leftMargin = axisLabelSpace + 2;
        }
        int dataStart = settings.getLeft() + leftMargin;
        int dataWidth = tempSpacing - leftMargin - rightMargin;
        // Example: width 400, padding 40, one axis gives 400 - 42 - 20 = 338; zero or less yields
        // null.
        if (dataWidth <= 0) {
            return null;
        }
        int plotRight = dataStart + dataWidth;
        // The grid step is fitted to the data width, and only then can the value labels be
        // measured at that step.
        long gridStep = computeNiceStep(dataWidth, startTimestamp, endTimestamp);
        int labelWidth = 0;
        // Without an axis the label width is 0; otherwise it is the widest label at the step, a
        // configured positive offset, or the default width.
        if (settings.isShowAxis()) {
            if (settings.isShowLabels()) {
                labelWidth = measureLabel(gridStep);
            } else if (settings.getLabelOffset() > 0) {
                labelWidth = settings.getLabelOffset();
            } else {
                labelWidth = getDefaultLabelWidth();
            }
        }
        // the chart's left border (ChartPainter's LEFT_BORDER, set on the settings and read by nothing before) keeps the first bar off the edge
        int plotLeft = settings.getDataSource() + settings.getLeftPadding() + (settings.isAutoScale() ? settings.getPrecision() : labelWidth);
        // Area of the plot for bars, not labels
        int plotWidth = settings.getChartWidth() - settings.getLeftPadding() - settings.getRightPadding() - labelWidth - settings.getPrecision();
        // plotRight2 spans the full plot width, while plotRightScaled below covers only the part
        // getAverage assigns to bars.
        int plotRight2 = plotLeft + plotWidth;
        // Example: plot width 500, average 0.8 gives bars 400 pixels; a result at or left of
        // plotLeft is raised to plotLeft + 1.
        double maxRight = plotWidth * this.dataSet.getAverage();
        int plotRightScaled = (int) (plotLeft + maxRight);
        if (plotRightScaled <= plotLeft) {
            plotRightScaled = plotLeft + 1;
        }
        // This check runs after the widths above are computed but before any Scaler is built.
        if (plotWidth <= 0) {
            return null;
        }
        // The index Scaler maps the visible index window onto the bar area. Example: 50 bars from
        // offset 10 maps indices 10 to 59; hovering widens that to 9.5 to 59.5 so the edge bars
        // show whole.
        int barCount = settings.getScaleHandler().getBarCount();
        double startScrollCount = settings.getScaleHandler().getStartOffset();
        double endScrollCount = barCount - 1 + startScrollCount;
        if (settings.isHovered()) {
            startScrollCount = startScrollCount - 0.5;
            endScrollCount = endScrollCount + 0.5;
        }
        Scaler x0 = new Scaler(
                startScrollCount,
                endScrollCount,
                plotLeft,
                plotRightScaled);

        settings.setScaler(x0);
        double axBar = x0.getEffectiveScale();
        double halfBar = axBar / 2d;
        // Pixel edges of the first and last bars drive the pan fixes below.
        float leftCenter = x0.toPixelFloat(0);
        float rightCenterRaw = x0.toPixelFloat(this.dataSet.getSize() - 1);
        float leftBarAlignX = (float) (leftCenter - halfBar);
        float rightBarAlignX = (float) (halfBar + rightCenterRaw);
        boolean debug = TradingControl.isLoginPending();
        if (debug) {
            LogUtils.logMessage(" plotLeftX=" + plotLeft +
                    "; leftBarLeft=" + leftBarAlignX +
                    "; leftBarCenter=" + leftCenter +
                    "; rightBarCenter=" + rightCenterRaw +
                    "; rightBarRight=" + rightBarAlignX +
                    "; plotRightXScaled=" + plotRightScaled +
                    "; barSize=" + axBar);
        }
        // Gap between the last bar's right edge and the bar area's right end.
        float wantZoomFixRight = plotRightScaled - rightBarAlignX;
        float haveZoomFixRight = plotLeft - leftBarAlignX;
        float sf = x0.getZoom();
        if (debug) {
            LogUtils.logMessage("  wantZoomFixRight=" + wantZoomFixRight +
                    "; haveZoomFixRight=" + haveZoomFixRight +
                    " | scaleFactor=" + sf);
        }
        boolean doPanRight = false;
        // Empty space right of the last bar: shift the bars right
        if (wantZoomFixRight > 0) {
            float zoomPanFixRightScaled = wantZoomFixRight / sf;
            if (debug) {
                LogUtils.logMessage("   zoomPanFixRightScaled=" + zoomPanFixRightScaled);
            }
            if (zoomPanFixRightScaled > 0.1) {
                doPanRight = true;
                x0.dragBy(zoomPanFixRightScaled);
                settings.scrollBy(-zoomPanFixRightScaled);
            }
        }
        // The left fix runs only when no right fix was applied, so the two never act in the same
        // pass.
        if (!doPanRight) {
            boolean canPanBack = settings.isExtended();
            float zoomPanFixLeft = leftBarAlignX - plotLeft;
            if (canPanBack) {
                // With back-panning, up to 20% of the plot width of empty space left of the first
                // bar is kept.
                zoomPanFixLeft -= plotWidth * 0.2F;
            }
            float haveZoomFixLeft = rightBarAlignX - plotRightScaled;
            if (debug) {
                LogUtils.logMessage("  wantZoomFixLeft=" + zoomPanFixLeft +
                        "; haveZoomFixLeft=" + haveZoomFixLeft +
                        " | canPanBack=" + canPanBack);
            }
            // Empty space left of the first bar and bars beyond the right edge: shift the bars left
            if (zoomPanFixLeft > 0 && haveZoomFixLeft > 0) {
                zoomPanFixLeft = Math.min(zoomPanFixLeft, haveZoomFixLeft);
                float zoomPanFixLeftScaled = zoomPanFixLeft / sf;
                if (debug) {
                    LogUtils.logMessage("   zoomPanFixLeft=" + zoomPanFixLeft +
                            "; zoomPanFixLeftScaled=" + zoomPanFixLeftScaled);
                }
                if (zoomPanFixLeftScaled > 0.1) {
                    x0.dragBy(-zoomPanFixLeftScaled);
                    settings.scrollBy(zoomPanFixLeftScaled);
                }
            }
        }

        // Apply initial drag if requested.
        ChartScale scaleHandler = settings.getScaleHandler();
        float initialDragRate = scaleHandler.getInitialDragRate();
        // The initial drag is a fraction of the plot width; example: 0.1 × 500 gives 50 pixels,
        // applied to both the Scaler and the settings' offset.
        if (0 != initialDragRate) {
            float initDragDx = plotWidth * initialDragRate;
            if (TradingControl.isLoginPending()) {
                LogUtils.logMessage("apply initDragRate=" + initialDragRate +
                        "; plotWidth=" + plotWidth + " => apply initDragDx=" + initDragDx);
            }
            x0.dragBy(initDragDx);
            settings.adjustOffset(initDragDx);
        }

        ChartType mode = settings.getBarType();
        int labelStep = settings.getLabelStep();
        // LINE mode or a label step of exactly 1 turns stepping off, so step becomes 1.
        boolean disableLabelStep = mode == ChartType.LINE || labelStep == 1;
        if (labelStep <= 1) {
            // A step of 1 or less is derived as bar pixels / bar count, at least 1; example: 400
            // pixels and 50 bars give 8.
            labelStep = divideAtLeastOne(barCount, (int) maxRight);
        }
        int step = labelStep;
        if (disableLabelStep) {
            step = 1;
        }
        int leftMulti = 0;
        int rightMulti = 0;
        // 1 for even steps, 0 for odd ones
        int maxAxisAdjust = Math.abs(step % 2 - 1);
        int oddSteps = step - maxAxisAdjust;
        int maxAxisSteps;
        // From 7 odd steps up, about 14% is trimmed from each side unless fewer than 5 would
        // remain. Example: step 8 gives oddSteps 7, trim 1 each side, 5 steps; the even-step rule
        // below then gives leftMulti 2 and 4 steps.
        if (!disableLabelStep && mode != ChartType.LINE && oddSteps >= 7) {
            rightMulti = (int) NumberUtils.roundHalfUp(oddSteps * 0.14);
            if (oddSteps - rightMulti * 2 < 5) {
                rightMulti = 0;
            }
            maxAxisSteps = oddSteps - rightMulti * 2;
            leftMulti = rightMulti;
        } else {
            maxAxisSteps = step;
        }
        // Even steps give one more step to the left margin. Example: step 6 is under 7, so it
        // keeps 6, then becomes leftMulti 1 and 5 steps.
        if (!disableLabelStep && mode != ChartType.LINE && maxAxisAdjust > 0 && step > 1) {
            leftMulti++;
            maxAxisSteps--;
        }
        // Value axis zone
        float axisWidth = getBarGapScale() / 2;
        long beginCut = (long) (settings.getMarginLeft() + dataStart + axisWidth);
        long endCut = (long) (plotRight - settings.getMarginLeft() - axisWidth);
        Scaler x1 = new Scaler(endTimestamp, startTimestamp, beginCut, endCut, true);
        return new SeriesLayout(
                plotLeft, plotRight2, plotWidth, plotRight,
                dataStart, dataWidth,
                gridStep, labelWidth, disableLabelStep, step,
                labelStep, leftMulti, rightMulti, maxAxisSteps,
                x0, x1);
    }

    /**
     * Rescales the layout with the style before computing its visible range over all the data
     * set's bars.
     */
    public void updateLayout(SeriesLayout chartLayout, ChartStyle style) {
        chartLayout.rescale(style);
        chartLayout.computeVisibleRange(this.dataSet.getSize());
    }

    public boolean hasSecondaryAxis() {
        // True only when the secondary axis was requested and built, which the constructor allows
        // only when the primary axis rolls over dates.
        return secondaryEnabled && secondaryAxis != null;
    }

    /**
     * 默认标签宽度
     */
    public int getDefaultLabelWidth() {
        // Used when the axis is shown without measured labels or a positive label offset.
        return (int) (measureText("8.8888") + 3);
    }

    /**
     * Keeps the label position at least the minimum distance from both ends; positions closer
     * than that are pushed further in.
     */
    private int adjustLabelX(int x, int left, int right) {
        // Positions within min of either end are moved by a multiple of their distance into that
        // margin. Example: width 400 gives min 100; relative 80 becomes 2 × 80 - 100 = 60, and 350
        // becomes 350 + 2 × 50 = 450.
        int result = right - x;
        int min = getMinBarWidth(left);
        if (result < min) {
            result = min - (min - result << 1);
        } else if (result > left - min) {
            result += (result - (left - min)) << 1;
        }
        return result + x;
    }

    private int getMinBarWidth(int r) {
        // A quarter of the width or 50 × label scale, whichever is larger; example: width 400
        // gives 100, width 120 gives 50.
        return Math.max(r >> 2, (int) (50 * getLabelScale()));
    }

    /**
     * Width of the widest value label for the given total width.
     *
     * @return the label width, or -1 if no room is left.
     */
    public int getIndexAt(int x, boolean includeLabels) {
        // Half the label padding is always removed, plus the full padding when labels are
        // included. Example: padding 40, x 300 with labels leaves 240.
        int offset = getLabelPadding() / 2;
        int w = includeLabels ? getLabelPadding() : 0;
        x -= w + offset;

        if (x <= 0) {
            return -1;
        }

        return measureLabel(computeStep(x));
    }

    /**
     * Width of the widest formatted value for the given step.
     */
    protected int measureLabel(long step) {
        // Floored so the result stays a whole pixel count no larger than the measured text.
        return (int) Math.floor(measureText(formatValue(step, dataSet)));
    }


    private String formatValue(long step, ChartSeries ranges) {
        long timeRange = ranges.getMaxTime();
        long startTime = ranges.getStartTime();
        long endTime = ranges.getEndTime();
        RuleProvider formatter = createTickFormatter(step, timeRange);

        // The interval, the end and the start are formatted, and the longest string is kept; on
        // equal length the earlier one wins.
        String label1 = formatter.format(ranges.getInterval(), timeRange);
        String label2 = formatter.format(endTime, timeRange);
        // Keep the longest of the formatted values
        String label = label2.length() > label1.length() ? label2 : label1;
        String label3 = formatter.format(startTime, timeRange);
        label = label3.length() > label.length() ? label3 : label;

        return label;
    }

    /**
     * Computes the step for the data set's full range.
     */
    private long computeStep(int width) {
        // Fits the data set's start-to-end range into the given width.
        return computeNiceStep(width, dataSet.getStartTime(), dataSet.getEndTime());
    }

    /**
     * Computes the smallest nice step for the given width and range.
     */
    private long computeNiceStep(int width, long dataStart, long dataEnd) {
        // A price rule with a non-zero denominator sets the smallest step to max time /
        // denominator by integer division; example: 10000 / 100 gives 100.
        long timeRange = this.dataSet.getMaxTime();
        PriceRule priceRule = this.dataSet.getIndicatorSet();
        long localizationMin = 0;
        int denominator = priceRule == null ? 0 : priceRule.getDenominator();
        if (denominator != 0) {
            localizationMin = timeRange / denominator;
        }
        int labelPadding = getLabelPadding();
        return niceStep(width, dataStart, dataEnd, labelPadding, localizationMin);
    }

    /**
     * Smallest step of the form 1, 2 or 5 times a power of ten that is at least
     * {@code localizationMin} and fits the range into the available label slots.
     */
    public static long niceStep(int width, long dataStart, long dataEnd, double axisStep,
                                long localizationMin) {
        // A width or axis step of zero or less returns 1.
        if (width <= 0 || axisStep <= 0) {
            return 1;
        }
        // Each label slot needs 1.5 × axisStep pixels; example: width 338, step 40 gives 5 slots
        // after truncation.
        final int maxAxisSteps = (int) (width / 1.50 / axisStep);
        // When this range is zero or negative, the first candidate at least localizationMin is
        // returned.
        long range = dataStart - dataEnd;
        long factor = 1;
        while (true) {
            for (int mul : NICE_STEPS) {
                long test = mul * factor;
                // Example: range 1000 and 5 slots try 1, 2, 5, 10, 20, 50 and 100 and return 200,
                // since 1000 / 200 = 5.
                if (test >= localizationMin && range / test <= maxAxisSteps) {
                    return test;
                }
            }
            factor *= 10;
        }
    }

    /**
     * Number of bars per label step, at least one.
     */
    public static int computeBarOffset(int labelPadding, int rightMargin,
                                       int width, int barWidth, double average) {
        // Example: width 400, padding 40, margin 20, average 0.5 give 170 pixels; with bar width
        // 10 that is 17.
        return divideAtLeastOne(barWidth, (int) ((width - labelPadding - rightMargin) * average));
    }

    private static int divideAtLeastOne(int axisStep, int divisor) {
        // Divides the second argument by the first, treating a zero first argument as 1 and
        // raising results below 1 to 1.
        int result = divisor / (axisStep == 0 ? 1 : axisStep);
        return result < 1 ? 1 : result;
    }

    /**
     * Creates a vertical linear gradient over the plot area.
     */
    public static LinearGradient createGradient(ChartArea settings, SeriesLayout chartLayout, Shader.TileMode mode) {
        // Vertical gradient at the plot's horizontal center from top to bottom;
        // settings.getIndices() supplies the colors, which must match these two positions in
        // number.
        float[] positions = new float[]{0.0f, 1.0f};
        return new LinearGradient(
                (chartLayout.getX() + chartLayout.getRight()) / 2,
                chartLayout.getTop(),
                (chartLayout.getX() + chartLayout.getRight()) / 2,
                chartLayout.getY(),
                settings.getIndices(), positions, mode);
    }

    /**
     * Every pass checks this between steps; an override returning false stops the pass and makes
     * it report false.
     */
    protected boolean isRunning() {
        return true;
    }

    /**
     * No-op by default; drawContent passes the layout's x, y, right and top in this order.
     */
    protected void clipArea(int left, int bottom, int right, int top) {
    }

    protected abstract float measureText(String text);

    /**
     * The returned offset is compared with settings.getColorIndex() in drawLabels and passed to
     * scrollBy when it differs.
     */
    protected abstract int drawTooltip(int index, int labelX,
                                        Tick tick, long labelTime, long maxTime,
                                        ChartType mode, PriceRule priceRule, int labelPadding,
                                        ChartArea settings, SeriesLayout chartLayout);

    /**
     * Every coordinate is already in pixels; pointCount is the layout's point count.
     */
    protected abstract void drawBarSegment(float centerX, float high, float low, float left,
                                           float right, float open, float close, int pointCount,
                                           ChartType mode, Tick tick, SeriesLayout chartLayout);

    /**
     * showFrame receives the single-color flag, forced to false for cramped bars.
     */
    protected abstract void drawBarRect(float left, float right, float bottom, float top, boolean showFrame, Tick tick);

    protected abstract void drawGuide(float centerX, int y);

    protected abstract void drawRangeBar(float centerX, int bottom, int y);

    protected abstract void drawTickLabel(int x, float y, String text, int textWidth,
                                          boolean highlighted, boolean extended,
                                          LabelBuilder.LabelType type);

    protected abstract void drawRect(int left, int right, int top, int bottom);

    /**
     * Called at the start of the series and label passes and paired with drawFrame in a finally
     * block.
     */
    protected abstract void drawFilledBar(int left, int right, int top, int bottom, float barWidth);

    protected abstract void drawGradientBar(int labelX, int maxColumn, int left,
                                            int right, int top, int bottom);

    /**
     * align is 1 for a label starting at x, -1 for one ending at x, and 0 for one centered on x.
     */
    protected abstract void drawTextAt(int x, int y, int baseline, int align, String text);

    protected abstract void drawBarFrame(int x0, int y0, int x1, int y1, boolean secondary, boolean vertical);

    protected abstract void drawValueText(int x, int y, int width, String text, boolean autoScale);

    protected abstract void drawCrosshair(int x, int y, boolean refresh);

    protected abstract void drawFrame(ChartArea settings, SeriesLayout chartLayout);

    protected abstract void drawRectOutline(int left, int top, int right, int bottom);

    /**
     * Lifts row labels above their baseline, and half of it centers labels on a value's pixel.
     */
    protected abstract int getLabelHeight();

    protected abstract void endClip();

    /**
     * Used as text row height, as the basis of left and right margins, and as the label slot size
     * in niceStep.
     */
    protected abstract int getLabelPadding();

    protected abstract int getBarInset();

    /**
     * One tracker per axis row per pass: points holds tick-line x pixels, and the two range lists
     * hold label spans in parallel.
     */
    private static class LabelCollisionTracker {
        private List<Integer> points = new ArrayList<>();
        private List<Integer> rangeStarts = new ArrayList<>();
        private List<Integer> rangeEnds = new ArrayList<>();

        /**
         * Whether x is farther than the given distance from every recorded point.
         */
        boolean isClear(int xIndex, float maxY1) {
            // Finds the nearest recorded point on each side; an exact match fails, and both
            // distances must exceed maxY1. Example: points 100 and 130 with x 115 and distance 18
            // fail, since each side is 15; no points pass.
            boolean isClear = true;
            int min1 = Integer.MAX_VALUE;
            int min2 = Integer.MAX_VALUE;
            for (Integer p : points) {
                int dx = xIndex - p;
                if (dx > 0) {
                    min2 = Math.min(min2, dx);
                } else if (dx < 0) {
                    min1 = Math.min(min1, -dx);
                } else {
                    isClear = false;
                    break;
                }
            }
            isClear = isClear && min2 > maxY1 && min1 > maxY1;
            return isClear;
        }

        public void addPoint(int xIndex) {
            points.add(xIndex);
        }

        public void addRange(int startHitX, int endHitX) {
            rangeStarts.add(startHitX);
            rangeEnds.add(endHitX);
        }

        /**
         * Whether the range neither overlaps nor comes closer than the given gap to any recorded range.
         */
        public boolean fitsRange(int startHitX, int endHitX, float y0) {
            int rangesSize = rangeStarts.size();
            int endPointsSize = rangeEnds.size();
            boolean hasFit = true;
            // A recorded range to the right must start at least y0 past the new end, an
            // overlapping one fails, and one to the left must end at least y0 before the new
            // start. Example: recorded 10 to 40 and new 45 to 70 with y0 6 fail, since the gap is
            // 5.
            for (int j = 0; j < rangesSize && j < endPointsSize; j++) {
                Integer cachedStart = rangeStarts.get(j);
                Integer cachedEnd = rangeEnds.get(j);
                if (cachedStart > endHitX) {
                    if (cachedStart - endHitX < y0) {
                        hasFit = false;
                        break;
                    }
                } else if (cachedEnd >= startHitX) {
                    hasFit = false;
                    break;
                } else if (startHitX - cachedEnd < y0) {
                    hasFit = false;
                    break;
                }
            }
            return hasFit;
        }
    }
}
