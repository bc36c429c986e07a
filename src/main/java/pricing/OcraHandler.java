package pricing;

import app.subscription.ContactLink;
import app.subscription.MarketDataHandler;
import app.subscription.MarketplaceRequest;
import app.subscription.SubscriptionListener;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Loads the links (help pages, tours, partner sites) the server offers, grouped by link type, and
 * keeps every group received for the session.
 */
public class OcraHandler {
    private static final OcraHandler INSTANCE = new OcraHandler();

    private final Map<String, List<ContactLink>> links = new ConcurrentHashMap<String, List<ContactLink>>();

    public static OcraHandler instance() {
        return INSTANCE;
    }

    public static OcraHandler getInstance() {
        return INSTANCE;
    }

    /**
     * The shared map the replies are merged into.
     */
    public Map<String, List<ContactLink>> links() {
        return links;
    }

    public Map<String, List<ContactLink>> getMap() {
        return links;
    }

    /**
     * Answers from the links received already when the type is known, and asks the server
     * otherwise.
     */
    public void requestLinks(String type, SubscriptionListener listener) {
        if (links.containsKey(type)) {
            listener.onUpdate(links);
        } else {
            subscribe(type, listener);
        }
    }

    public void subscribe(String type, SubscriptionListener listener) {
        TradingControl.getInstance().sendRequest(MarketplaceRequest.forAccount(type), new MarketDataHandler(listener, type));
    }

    public void subscribe(String[] types, SubscriptionListener listener) {
        TradingControl.getInstance().sendRequest(MarketplaceRequest.forAccounts(types), new MarketDataHandler(listener, types));
    }

    public void clear() {
        links.clear();
    }

    /**
     * The first link of the type, or null when the map has none.
     */
    public static ContactLink findLink(String type, Map<String, List<ContactLink>> map) {
        List<ContactLink> list = map != null ? map.get(type) : null;
        return list != null && !list.isEmpty() ? list.get(0) : null;
    }

    public static ContactLink findContactLink(String type, Map<String, List<ContactLink>> map) {
        return findLink(type, map);
    }
}
