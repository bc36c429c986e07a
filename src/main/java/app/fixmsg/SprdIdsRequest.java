/*
 * Sends an "S" request whose custom key SPRDIDS and value carry an instrument id, through the
 * TradingControl instance with no handler for a reply.
 */
package app.fixmsg;

import app.handlers.AbstractFixHandler;
import messages.Message2;
import messages.core.FixTags;
import pricing.TradingControl;

public class SprdIdsRequest extends Message2 {

    private SprdIdsRequest() {
        super("S");
    }

    public static void send(final String instrId) {
        SprdIdsRequest message = new SprdIdsRequest();
        message.assignId();
        message.addField(FixTags.customStringKey.parseBoolean("SPRDIDS"));
        message.addField(FixTags.customStringValue.parseBoolean(instrId));
        final TradingControl tradingControl = TradingControl.getInstance();
        tradingControl.sendMessage(message, (AbstractFixHandler) null);
    }
}
