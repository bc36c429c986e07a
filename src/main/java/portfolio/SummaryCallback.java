package portfolio;

import java.util.Map;

/**
 * Receives the account summary as name/value pairs in server order, or the error text.
 */
public interface SummaryCallback {
    void onSummary(Map<String, String> summary);

    void onError(String error);
}
