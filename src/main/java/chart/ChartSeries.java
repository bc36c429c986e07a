/*
 * Read-only view of one chart series for renderers: its time span, the per-bar candles, points,
 * volumes and overlays, the value extremes, total and average, and its interval and chart type;
 * setRange is the one method that passes values in.
 */
package chart;

import pricing.PriceRule;

import java.util.List;

/**
 * Per-index accessors take indices in 0..getSize()-1.
 */
public interface ChartSeries {

    long getStartTime();

    long getTimestamp(int i);

    List<ChartData.Annotation> getOverlays(int i, PriceRule rule);

    void setRange(long minTime, long maxTime);

    long getEndTime();

    Tick getCandle(int i);

    AnnotationData getPoint(int i);

    ChartLabel getViewRange();

    long getMaxTime();

    /** The time bound the value axis is labelled up to. */
    default long getBounds() {
        // Without an override the axis is labelled up to getMaxTime, so an implementation only
        // overrides this when the labels should stop at another bound.
        return getMaxTime();
    }

    long getVolumeAt(int i);

    PriceRule getIndicatorSet();

    long getInterval();

    ChartType getChartType();

    int getSize();

    int getPointCount();

    FixDate getFirstDate();

    FixDate getLastDate();

    long getMinValue();

    long getMaxValue();

    long getTotal();

    double getAverage();

}
