/*
 * Receives recent-quote counters and forwards them to a status listener. Each message is split
 * into name/value groups keyed on the generic attribute name tag. Single-letter names pick which
 * counter the paired value fills. The handler reports readiness under a fixed capability name: it
 * is ready after the first text response, or at once when no listener is given.
 */
package app.market;

import app.handlers.AbstractFixHandler;
import app.handlers.JsonResponseHandler;
import app.handlers.NamedCapability;
import messages.FixFieldMap;
import messages.MessageParser;
import messages.MessageProxy;
import messages.core.FixTags;

public class RecentQuotesHandler extends AbstractFixHandler implements JsonResponseHandler.Callback, NamedCapability {
    /**
     * Group boundary for groupByTags: each attribute name starts a new name/value pair.
     */
    private static final int[] tags = new int[]{FixTags.genericAttributeName.getTag()};
    /**
     * Set only by handleText; handleMessage never changes it.
     */
    private boolean subscribed = false;
    private final StatusListener listener;

    public RecentQuotesHandler(StatusListener listener) {
        this.listener = listener;
    }

    @Override
    protected void handleMessage(MessageProxy message) {
        RecentQuotesHandler.QuoteCounters counters = this.parseCounters(message);
        if (this.listener != null) {
            // Counters missing from the message arrive as null, and enabled arrives as false.
            this.listener.onUpdate(counters.open, counters.last, counters.max, counters.prevClose, counters.enabled);
        }
    }

    @Override
    protected void handleText(String text) {
        if (this.listener != null) {
            this.listener.onError(text);
        }
        // Any text response, including an error, marks the handler ready.
        this.subscribed = true;
    }

    @Override
    public boolean isReady() {
        // With no listener there is nothing to wait for, so the handler counts as ready.
        return this.subscribed || this.listener == null;
    }

    @Override
    public String getName() {
        return "RECENT_QUOTES_COUNTERS";
    }

    private RecentQuotesHandler.QuoteCounters parseCounters(MessageProxy message) {
        RecentQuotesHandler.QuoteCounters result = new RecentQuotesHandler.QuoteCounters();
        Iterable<FixFieldMap> items = (Iterable<FixFieldMap>) MessageParser.groupByTags(tags, message.getNormalized());
        for (FixFieldMap item : items) {
            String name = FixTags.genericAttributeName.readStringIn(item);
            String value = FixTags.genericAttributeValue.readStringIn(item);
            // Names other than the five letters leave the counters unchanged; if a name repeats,
            // its later value overwrites the earlier one.
            switch (name) {
                case "o":
                    result.open = value;
                    break;
                case "t":
                    result.last = value;
                    break;
                case "m":
                    result.max = value;
                    break;
                case "p":
                    result.prevClose = value;
                    break;
                case "e":
                    // Any non-zero integer means enabled: "2" gives true and "0" gives false. A
                    // non-numeric value throws NumberFormatException.
                    result.enabled = Integer.parseInt(value) != 0;
                    break;
            }
        }
        return result;
    }

    /**
     * Holds the values of one message only; a new instance is built per message.
     */
    private class QuoteCounters {
        public String open;
        public String last;
        public String max;
        public String prevClose;
        public boolean enabled = false;
    }
}
