/*
 * Builds outgoing "B" messages that request links for one or several accounts, each message
 * getting a fresh id from assignId.
 */
package app.subscription;

import messages.Message2;
import messages.core.FixTags;

public class MarketplaceRequest extends Message2 {
    public static final String[] MARKETPLACE_KEYS = new String[] {"investors_marketplace", "account_partition"};

    private MarketplaceRequest() {
        super("B");
    }

    /** Builds a request for a single account. */
    public static MarketplaceRequest forAccount(String account) {
        MarketplaceRequest result = new MarketplaceRequest();
        result.assignId();
        // Only the single-account request carries the capability flag, set to protocolVersion's
        // "1".
        result.add(FixTags.linksCapabilityFlags.withValue(protocolVersion()));
        result.add(FixTags.urlType.withValue(account));
        return result;
    }

    /** Builds a request for all the given accounts. */
    public static MarketplaceRequest forAccounts(String[] accounts) {
        MarketplaceRequest result = new MarketplaceRequest();
        result.assignId();
        // Adds one urlType field per account in array order; an empty array yields a message with
        // only its id.
        for (String account : accounts) {
            result.add(FixTags.urlType.withValue(account));
        }
        return result;
    }
    
    private static String protocolVersion() {
        return Long.toString(1L);
    }
}
