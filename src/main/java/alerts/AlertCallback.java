package alerts;

/**
 * Outcome of one alert request: onSuccess after the response was parsed, onFailure after an
 * error text was stored on the request.
 */
public interface AlertCallback {
    void onSuccess();

    void onFailure();
}
