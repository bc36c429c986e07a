package app.allocation;

/**
 * Outcome of an allocation request: success, or the failure text sent by the server.
 */
public interface LinePriceType {
    void onSuccess();

    void onFailure(String text);
}
