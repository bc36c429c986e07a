/*
 * Forecast choices, each carrying the integer sent as the request's probability basis.
 */
package app.pdf;

public enum ForecastType {

    MyForecast(0),
    MarketImplied(1);

    private final int value;

    public int getValue() {
        return value;
    }

    ForecastType(int value) {
        this.value = value;
    }
}
