/*
 * Turns each execution reply into a Trade read from its fields and passes it to the callback;
 * error texts go to onError. A Trade reads all its values once, in its constructor, and is
 * read-only afterwards.
 */
package trades;

import app.handlers.AbstractFixHandler;
import commands.Command;
import messages.FixFieldMap;
import messages.MessageProxy;
import messages.core.FixTags;

/**
 * Parses each execution reply into a Trade and hands it on.
 */
public class TradeHandler extends AbstractFixHandler implements Command {

    /**
     * One execution as the server reported it; prices and sizes stay in their server format.
     */
    public static class Trade {
        private final String executionId;
        private final String conidex;
        private final String description;
        /**
         * Side and the three amounts use boxed types, so they can hold null. Callers that unbox
         * them must check for null first.
         */
        private final Character side;
        private final String size;
        private final String price;
        private final String time;
        /**
         * The amounts are held as numbers, unlike size and price, which stay strings.
         */
        private final Double commission;
        private final Double netAmount;
        private final Double realizedPnl;

        /**
         * The constructor is package-private, so Trades are built only inside this package from a
         * reply's field map.
         */
        Trade(FixFieldMap fields) {
            executionId = FixTags.executionId.readStringIn(fields);
            conidex = FixTags.conidex.readStringIn(fields);
            description = FixTags.contractDescription1.readStringIn(fields);
            side = FixTags.side.readCharIn(fields);
            size = FixTags.formattedSize.readStringIn(fields);
            price = FixTags.price.readStringIn(fields);
            time = FixTags.tradeTime.readStringIn(fields);
            commission = FixTags.commission.readDoubleIn(fields);
            netAmount = FixTags.netAmount.readDoubleIn(fields);
            realizedPnl = FixTags.realPnl.readDoubleIn(fields);
        }

        public String executionId() {
            return executionId;
        }

        public String conidex() {
            return conidex;
        }

        public String description() {
            return description;
        }

        public Character side() {
            return side;
        }

        public String size() {
            return size;
        }

        public String price() {
            return price;
        }

        public String time() {
            return time;
        }

        public Double commission() {
            return commission;
        }

        public Double netAmount() {
            return netAmount;
        }

        public Double realizedPnl() {
            return realizedPnl;
        }

        @Override
        public String toString() {
            // The summary leaves out the description and the amounts. It joins side and size with
            // a space, then adds "@" and the price; a null field prints as "null".
            return "Trade[" + executionId + ", " + conidex + ", " + side + " " + size + "@" + price + ", " + time + "]";
        }
    }

    private final TradeCallback callback;

    public TradeHandler(TradeCallback callback) {
        this.callback = callback;
    }

    @Override
    public void handleMessage(MessageProxy msg) {
        // Each reply message gives one new Trade, so the callback is called once per execution.
        callback.onTrade(new Trade(msg.getFields()));
    }

    @Override
    public void handleText(String errorMsg) {
        callback.onError(errorMsg);
    }
}
