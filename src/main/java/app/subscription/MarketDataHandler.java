/*
 * Turns an incoming links message into ContactLink lists and reports them to a
 * SubscriptionListener. Repeated text, url, property and type fields are read as parallel vectors
 * and grouped into the map held by OcraHandler.instance(), and that shared map is handed to the
 * listener after each message; text-only replies go to onError.
 */
package app.subscription;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import app.StringVector;
import app.handlers.AbstractFixHandler;
import messages.MessageParser;
import messages.MessageProxy;
import messages.core.FixTags;
import pricing.OcraHandler;

public class MarketDataHandler extends AbstractFixHandler {

    private final SubscriptionListener listener;
    private final String account;
    private final String[] accounts;

    public MarketDataHandler(SubscriptionListener listener, String account) {
        this.listener = listener;
        this.account = account;
        this.accounts = null;
    }

    public MarketDataHandler(SubscriptionListener listener, String[] accounts) {
        this.listener = listener;
        this.accounts = accounts;
        this.account = null;
    }

    @Override
    protected void handleMessage(MessageProxy message) {
        // Maps each tag number to a StringVector of that tag's repeated values; entries at the
        // same index form one link.
        Hashtable normalizedMessage = MessageParser.parseFields(message.getNormalized());

        StringVector text = (StringVector) normalizedMessage.get(new Integer(FixTags.text.tag()));
        final StringVector url = (StringVector) normalizedMessage.get(new Integer(FixTags.url.tag()));
        final StringVector property = (StringVector) normalizedMessage.get(new Integer(FixTags.linkProperty.tag()));
        final StringVector urlType = (StringVector) normalizedMessage.get(new Integer(FixTags.urlType.tag()));

        final List<ContactLink> contactLinks = new CopyOnWriteArrayList<ContactLink>();
        // The map is shared across messages, so links added here persist and accumulate between
        // updates.
        final Map<String, List<ContactLink>> linksMap = OcraHandler.instance().links();

        boolean urlTypePresent = urlType != null;

        // Without types, the text vector sets the count, so url and property are expected to have
        // at least as many entries.
        if (!urlTypePresent && text != null && url != null) {
            // without URL types, all links go under this handler's account
            for (int i = 0; i < text.size(); i++) {
                String prop = (property == null) ? null : (String) property.get(i);
                contactLinks.add(new ContactLink((String) text.get(i), (String) url.get(i), prop));
            }
        } else if (urlTypePresent) {
            for (int i = 0; i < urlType.size(); i++) {
                String prop = (property == null) ? null : (String) property.get(i);
                String txt = (text == null) ? null : (String) text.get(i);
                String link = (url == null) ? null : (String) url.get(i);
                String type = (String) urlType.get(i);

                // No type code is passed, so every link built here has type 0 and reports isUrl.
                ContactLink cl = new ContactLink(txt, link, prop);

                // group links by URL type, skipping duplicates
                List<ContactLink> linkList = linksMap.get(type);
                if (linkList == null) {
                    linkList = new CopyOnWriteArrayList<ContactLink>();
                    linksMap.put(type, linkList);
                }
                // contains relies on ContactLink.equals, so a link identical in all fields to one
                // already stored is dropped.
                if (!linkList.contains(cl))
                    linkList.add(cl);
            }
        }

        // Replaces the account's whole list each time; when no links were parsed it stores an
        // empty list, and the key is null for a handler built from an accounts array.
        if (!urlTypePresent)
            linksMap.put(account, contactLinks);

        listener.onUpdate(linksMap);
    }

    @Override
    protected void handleText(String text) {
        listener.onError(text);
    }
}
