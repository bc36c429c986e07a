/*
 * Callback for link maps keyed by account or type, and error text.
 */
package app.subscription;

import java.util.List;
import java.util.Map;

public interface SubscriptionListener {

    void onError(String error);

    void onUpdate(Map<String, List<ContactLink>> result);

}
