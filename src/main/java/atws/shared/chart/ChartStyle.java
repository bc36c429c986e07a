package atws.shared.chart;

import android.graphics.Typeface;

import atws.shared.AppResources.ColorRes;
import atws.shared.lang.ResourceLookup;

/**
 * Color and typeface set for chart text, grid and axes, in a light and a dark variant.
 */
public class ChartStyle {
    public static ChartStyle LIGHT;
    public static ChartStyle DARK;

    private int textColor;
    private int labelColor;
    private int gridColor;
    private int valueColor;
    private int axisColor;

    private Typeface titleTypeface;
    private Typeface labelTypeface;
    private Typeface gridTypeface;
    private Typeface valueTypeface;
    private Typeface axisTypeface;

    static {
        initLight();
        initDark();
    }

    /**
     * Light variant: black text on a gray grid and axis; values in bold.
     */
    static void initLight() {
        LIGHT = new ChartStyle();
        LIGHT.setTextColor(ResourceLookup.getColor(ColorRes.BLACK));
        LIGHT.setLabelColor(ResourceLookup.getColor(ColorRes.BLACK));
        LIGHT.setGridColor(ResourceLookup.getColor(ColorRes.GRAY));
        LIGHT.setValueColor(ResourceLookup.getColor(ColorRes.BLACK));
        LIGHT.setAxisColor(ResourceLookup.getColor(ColorRes.GRAY));
        LIGHT.setTitleTypeface(Typeface.DEFAULT);
        LIGHT.setLabelTypeface(Typeface.DEFAULT);
        LIGHT.setGridTypeface(Typeface.DEFAULT);
        LIGHT.setValueTypeface(Typeface.DEFAULT_BOLD);
        LIGHT.setAxisTypeface(Typeface.DEFAULT);
    }

    /**
     * Dark variant: same as light but with white text, label and value colors.
     */
    static void initDark() {
        DARK = new ChartStyle();
        DARK.setTextColor(ResourceLookup.getColor(ColorRes.WHITE));
        DARK.setLabelColor(ResourceLookup.getColor(ColorRes.WHITE));
        DARK.setGridColor(ResourceLookup.getColor(ColorRes.GRAY));
        DARK.setValueColor(ResourceLookup.getColor(ColorRes.WHITE));
        DARK.setAxisColor(ResourceLookup.getColor(ColorRes.GRAY));
        DARK.setTitleTypeface(Typeface.DEFAULT);
        DARK.setLabelTypeface(Typeface.DEFAULT);
        DARK.setGridTypeface(Typeface.DEFAULT);
        DARK.setValueTypeface(Typeface.DEFAULT_BOLD);
        DARK.setAxisTypeface(Typeface.DEFAULT);
    }

    public int getTextColor() {
        return textColor;
    }

    public int getLabelColor() {
        return labelColor;
    }

    public int getGridColor() {
        return gridColor;
    }

    public int getValueColor() {
        return valueColor;
    }

    public int getAxisColor() {
        return axisColor;
    }

    public Typeface getValueTypeface() {
        return valueTypeface;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public void setLabelColor(int labelColor) {
        this.labelColor = labelColor;
    }

    public void setGridColor(int gridColor) {
        this.gridColor = gridColor;
    }

    public void setValueColor(int valueColor) {
        this.valueColor = valueColor;
    }

    public void setAxisColor(int axisColor) {
        this.axisColor = axisColor;
    }

    public void setTitleTypeface(Typeface titleTypeface) {
        this.titleTypeface = titleTypeface;
    }

    public void setLabelTypeface(Typeface labelTypeface) {
        this.labelTypeface = labelTypeface;
    }

    public void setGridTypeface(Typeface gridTypeface) {
        this.gridTypeface = gridTypeface;
    }

    public void setValueTypeface(Typeface valueTypeface) {
        this.valueTypeface = valueTypeface;
    }

    public void setAxisTypeface(Typeface axisTypeface) {
        this.axisTypeface = axisTypeface;
    }
}
