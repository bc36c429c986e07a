package chart;

/**
 * Bar geometry shared by the painters.
 */
public final class ChartGeometry {
    private ChartGeometry() {
    }

    /**
     * Pixels per bar: the width left beside the labels and the border, stretched by the width
     * scale factor, shared among the bars; at least 1.
     */
    public static int computeStep(int labelWidth, int border, int width, int barCount, double widthScale) {
        int available = width - labelWidth - border;
        if (available <= 0 || barCount <= 0) {
            return 1;
        }
        return Math.max(1, (int) Math.round(available * widthScale / barCount));
    }
}
