package chart;

/**
 * Options of the study charts.
 */
public final class ChartOptions {
    private ChartOptions() {
    }

    /**
     * Where a study draws its lines, by the worst line attribute the server gives it: on the main
     * chart or in a pane of its own.
     */
    public enum ChartType {
        MAIN(0), SEPARATE_CHART(2);

        private final int value;

        ChartType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
