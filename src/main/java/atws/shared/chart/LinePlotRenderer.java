package atws.shared.chart;

import chart.ChartArea;
import chart.ChartSeries;
import chart.ChartType;
import chart.SeriesLayout;
import timeseries.StudyLineData;

/**
 * One line of a study: its points drawn as a line in the study's colour and width, or as bars
 * for the bar formats.
 */
class LinePlotRenderer extends ChartLinePainter {
    private final int color;
    private final StudyLineData.LineFormat style;
    private final int lineWidth;

    LinePlotRenderer(ChartSeries range, int color, StudyLineData.LineFormat style, int lineWidth) {
        super(range, false, true);
        this.color = color;
        this.style = style;
        this.lineWidth = lineWidth;
        setLineSize(lineWidth);
    }

    /** The line takes the study's colour instead of the chart's fill colour. */
    @Override
    protected void onPrepare(ChartArea area, ChartType type, SeriesLayout layout) {
        super.onPrepare(area, type, layout);
        linePaint2.setColor(color);
    }

    int getColor() {
        return color;
    }

    StudyLineData.LineFormat getStyle() {
        return style;
    }

    int getLineWidth() {
        return lineWidth;
    }
}
