/*
 * Holds the colours and typefaces of chart text. LIGHT and DARK are built in the static
 * initializer from resource colours, and DEFAULT points at LIGHT. The two palettes differ only in
 * text, label and value colour: black in LIGHT, white in DARK. Both use gray for the grid and
 * axis, the default typeface, and bold for values. Several getters are aliases that give pie and
 * legend code their own names for the same five colours.
 */
package atws.shared.chart;

import android.graphics.Typeface;

import atws.shared.AppResources.ColorRes;
import atws.shared.lang.ResourceLookup;

public class ChartStyle {
    public static ChartStyle LIGHT;
    public static ChartStyle DARK;
    /** Palette of the portfolio pies, which use the light variant. */
    public static ChartStyle DEFAULT;

    /**
     * valueColor also serves getValueTextColor and getPercentColor, labelColor serves
     * getLabelTextColor and getCaptionColor, and textColor serves getDefaultColor.
     */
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
        // DEFAULT is the same object as LIGHT, so a setter called on either one changes both.
        DEFAULT = LIGHT;
    }

    /**
     * Replaces LIGHT with a fresh instance. DEFAULT is not reassigned here, so a later call leaves
     * DEFAULT on the earlier object.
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

    /** Colour of the value in the middle of a pie. */
    public int getValueTextColor() {
        return valueColor;
    }

    /** Colour of the label under the value in the middle of a pie. */
    public int getLabelTextColor() {
        return labelColor;
    }

    /** Colour of headings, the plain text colour. */
    public int getDefaultColor() {
        return textColor;
    }

    /** Colour of the percentages of a legend, shown as values. */
    public int getPercentColor() {
        return valueColor;
    }

    /** Colour of the captions of a legend, shown as labels. */
    public int getCaptionColor() {
        return labelColor;
    }

    /** Typeface of legend text, the label typeface. */
    public Typeface getTypeface() {
        return labelTypeface;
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
