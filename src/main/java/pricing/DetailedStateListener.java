/*
 * A state listener that also exposes a subscription set as details.
 */
package pricing;

import app.market.SubscriptionSet;

public interface DetailedStateListener extends StateListener {

    SubscriptionSet getDetails();

}
