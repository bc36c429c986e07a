/*
 * Splits the study plots described by a ChartData.SeriesInfo into two groups of renderers. One
 * group is drawn over the main chart; the other goes in a separate pane, headed by a
 * SeparatePaneSeries that draws the pane's background, value axis and cursor line. For each group
 * it tracks the latest start and earliest end time, the window that every plot of the group
 * covers. The chart lays out the main plots with handleLayout, draws them with renderAll and frees
 * everything with release. create returns null when the chart studies preference is off, so
 * callers must allow for no collection.
 */
package atws.shared.chart;

import android.graphics.Canvas;

import java.util.ArrayList;
import java.util.List;

import atws.shared.persistent.AppPreferences;
import chart.ChartArea;
import chart.ChartData;
import chart.ChartSeries;
import chart.ChartLabel;
import chart.RuleProvider;
import chart.SeriesLayout;
import chart.ValueFormats;
import app.color.Color2;
import timeseries.StudyLineData.ChartType;
import timeseries.StudyLineData.LineFormat;

public class ChartSeriesCollection {
    private final List<LinePlotRenderer> plots = new ArrayList<>();
    /**
     * Null until the first separate-chart plot with a finite time range, and getSeparatePanes
     * hands back that null as is.
     */
    private List<BarChartRenderer> separatePanes;
    /**
     * Earliest end and latest start over the main plots. For example, ranges 100–500 and 200–400
     * give maxStart 200 and minEnd 400. With no main plots they stay at Long.MAX_VALUE and
     * Long.MIN_VALUE.
     */
    private long minEnd = Long.MAX_VALUE;
    private long maxStart = Long.MIN_VALUE;

    private long separateMinEnd = Long.MAX_VALUE;
    private long separateMaxStart = Long.MIN_VALUE;

    public long getMaxStart() {
        return maxStart;
    }

    public long getMinEnd() {
        return minEnd;
    }

    public long getSeparateMaxStart() {
        return separateMaxStart;
    }

    public long getSeparateMinEnd() {
        return separateMinEnd;
    }

    public ChartSeriesCollection(ChartData.SeriesInfo info) {
        int seriesCount = info.getSeriesCount();
        for (int n = 0; n < seriesCount; n++) {
            int plotCount = info.getPlotCount(n);
            String seriesColor = info.getSeriesColor(n);
            for (int i = 0; i < plotCount; i++) {
                ChartSeries range = info.getRange(n, i);
                String plotColorStr = info.getPlotColor(n, i);
                // A plot without its own colour takes its series' colour.
                if (plotColorStr == null)
                    plotColorStr = seriesColor;
                int color = ChartData.Annotation.parseColor(plotColorStr);
                LineFormat fmt = info.getLineFormat(n, i);
                // Zero-bar lines are drawn translucent by setting the colour's alpha to 120.
                if (fmt == LineFormat.ZERO_BAR) {
                    color = Color2.withAlpha(120, color);
                }
                int width = info.getLineWidth(n, i);
                final LinePlotRenderer plot = new LinePlotRenderer(range, color, fmt, width);

                ChartType chartType = info.getChartType(n, i);
                if (chartType == ChartType.SEPARATE_CHART) {
                    ChartSeries p = plot.getDataRange();
                    long max = p.getEndTime();
                    long min = p.getStartTime();
                    // A separate plot whose range still holds a Long sentinel is dropped and added
                    // to neither list.
                    if (max != Long.MAX_VALUE && min != Long.MIN_VALUE) {
                        // The pane renderer is created once, from the first accepted separate
                        // plot's range, and always sits first in the list, ahead of the plots.
                        if (separatePanes == null) {
                            separatePanes = new ArrayList<>();
                            separatePanes.add(new SeparatePaneSeries(range));
                        }
                        separatePanes.add(plot);

                        separateMinEnd = Math.min(separateMinEnd, max);
                        separateMaxStart = Math.max(separateMaxStart, min);
                    }
                } else {
                    plots.add(plot);
                    minEnd = Math.min(minEnd, range.getEndTime());
                    maxStart = Math.max(maxStart, range.getStartTime());
                }
            }
        }
    }

    private static class SeparatePaneSeries extends BarChartRenderer {
        public SeparatePaneSeries(ChartSeries range) {
            super(range, false, null);
        }

        @Override
        protected RuleProvider createTickFormatter(long step, long timeRange) {
            return ValueFormats.chooseFormatter(step, timeRange, null);
        }

        /**
         * Draws the background, then lays out the value axis on the range bounds, then the series.
         * It returns false at the first layout step that fails, before the cursor line is drawn.
         */
        @Override
        public boolean prepareRender(float xStep, ChartArea area, SeriesLayout layout) {
            boolean ok = true;
            int x = layout.getX();
            int viewWidth = layout.getRight();
            int viewHeight = layout.getTop();
            int y = layout.getY();
            drawBackgroundRect(x, y, viewWidth, viewHeight);
            ChartSeries range = getDataRange();

            ok = layoutValueAxis(area, xStep, range.getBounds(), layout);
            if (!ok)
                return ok;

            ok = layoutSeries(area, xStep, layout);
            if (!ok)
                return ok;

            drawCursorLine(viewWidth, viewHeight, viewWidth, y, false, true);
            return true;
        }

    }

    public List<LinePlotRenderer> getPlots() {
        return plots;
    }

    public List<BarChartRenderer> getSeparatePanes() {
        return separatePanes;
    }

    /**
     * Returns true at the first main plot for which fitScaler returns true; the remaining plots
     * are not tried.
     */
    public boolean handleLayout(SeriesLayout layout, chart.ChartType mode, ChartLabel renders) {
        for (ChartLinePainter plot : plots) {
            if (layout.fitScaler(plot, mode, renders))
                return true;
        }
        return false;
    }

    /**
     * Draws the main plots in list order and stops at the first one that fails, leaving later
     * plots undrawn. Separate panes are not drawn here.
     */
    public boolean renderAll(Canvas canvas, float xStep, ChartColorScheme style, ChartArea area, SeriesLayout layout) {
        for (ChartLinePainter plot : plots) {
            boolean ok = ((BarChartRenderer)plot).render(canvas, xStep, style, area, layout);
            if (!ok)
                return false;
        }
        return true;
    }

    static ChartSeriesCollection create(ChartData.SeriesInfo info) {
        return AppPreferences.instance.isChartStudies() ? new ChartSeriesCollection( info ) : null;
    }

    /** Releases every plot and pane renderer. */
    public void release() {
        for (LinePlotRenderer plot : plots) {
            plot.release();
        }
        if (separatePanes != null) {
            for (BarChartRenderer renderer : separatePanes) {
                renderer.release();
            }
        }
    }

    /**
     * Turns clipping off on every renderer in both groups, the pane head included.
     */
    public void disableAllClipping() {
        for (ChartLinePainter plot : plots) {
            plot.disableClip();
        }
        if (separatePanes != null) {
            for (BarChartRenderer renderer : separatePanes) {
                renderer.disableClip();
            }
        }
    }

    /**
     * Looks at the main plots and at the LinePlotRenderer entries of the separate panes. The
     * instanceof test skips the SeparatePaneSeries head.
     */
    public boolean hasBarStyle() {
        for (LinePlotRenderer plot : plots) {
            if (plot.getStyle().isBar()) return true;
        }
        if (separatePanes != null) {
            for (BarChartRenderer x : separatePanes) {
                if (x instanceof LinePlotRenderer && ((LinePlotRenderer) x).getStyle().isBar()) {
                    return true;
                }
            }
        }
        return false;
    }
}
