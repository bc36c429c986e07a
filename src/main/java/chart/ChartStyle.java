package chart;

/**
 * Value range of a series layout and the label paddings around it. A layout rescales its value
 * axis to the source range of the style.
 */
public class ChartStyle {
    private final double srcMin;
    private final double srcMax;
    private final int paddingLeft;
    private final int paddingRight;

    public ChartStyle(double srcMin, double srcMax, int paddingLeft, int paddingRight) {
        this.srcMin = srcMin;
        this.srcMax = srcMax;
        this.paddingLeft = paddingLeft;
        this.paddingRight = paddingRight;
    }

    public double getSrcMin() {
        return srcMin;
    }

    public double getSrcMax() {
        return srcMax;
    }

    public int getPaddingLeft() {
        return paddingLeft;
    }

    public int getPaddingRight() {
        return paddingRight;
    }
}
