package portfolio;

import org.json.JSONArray;

/**
 * Receives the transfers of a query, or the state after a cancel, as the server's JSON list, or
 * the error text.
 */
public interface TransferCallback {
    void onTransfers(JSONArray transfers);

    void onError(String error);
}
