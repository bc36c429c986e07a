/*
 * One callback taking a MarketRecord; StateHolder forwards each event it receives to it.
 */
package atws.shared.state;

import pricing.MarketRecord;

public interface StateListener {
    void onStateChanged(MarketRecord marketRecord);
}
