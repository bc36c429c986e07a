package chart;

import atws.shared.chart.ChartView;

/**
 * The area a renderer draws a series in, as the renderers read it: which part is filled, the
 * state of the series (selected, dirty), its colour and line width, its scale and the
 * interaction mode of the view. ChartSettings holds the values.
 */
public abstract class ChartArea {
    /**
     * FillTarget names the area to be filled, either the whole background or only the chart area.
     */
    public enum FillTarget { BACKGROUND, CHART_AREA }

    public abstract FillTarget getFillTarget();

    public abstract int getColorIndex();

    public abstract int getLineWidth();

    public abstract float getScale();

    public abstract boolean isDirty();

    public abstract boolean isSelected();

    public abstract ChartView.ChartInteractionMode getListener();

    /** Colours of the fill gradient, top to bottom. */
    public abstract int[] getIndices();
}
