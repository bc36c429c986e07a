/*
 * Handshake payload for the funds web app, built from a price ladder.
 */
package atws.activity.funds;

import atws.activity.webdrv.binding.CexRequest;

public class FundsWebDrvPage  extends CexRequest {

    public FundsWebDrvPage(final String priceLadder) {
        super("1", priceLadder);
    }
}
