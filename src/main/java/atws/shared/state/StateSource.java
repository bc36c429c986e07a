/*
 * A StateListener that also supplies the flags and subscription set that StateHolder.setSource
 * copies.
 */
package atws.shared.state;

import app.market.SubscriptionSet;

import marketdata.Flags;

public interface StateSource extends StateListener {
    Flags getConfig();

    SubscriptionSet getStyle();
}
