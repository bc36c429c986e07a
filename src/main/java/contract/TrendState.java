package contract;

/**
 * Direction of the last price move, shown as a dot beside the price.
 */
public enum TrendState {
    NONE, UP, DOWN;

    /**
     * A positive value is an upward move, a negative one downward, zero none.
     */
    public static TrendState fromValue(int value) {
        return value > 0 ? UP : value < 0 ? DOWN : NONE;
    }

    public boolean hasTrend() {
        return this != NONE;
    }

    public boolean isPositive() {
        return this == UP;
    }
}
