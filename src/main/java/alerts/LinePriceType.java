package alerts;

/**
 * Receiver of the alert list subscription: the parsed alert records or the failure text.
 */
public interface LinePriceType {
    void onError(String failureMessage);

    void onResponse(AlertResponse alerts);
}
