/*
 * Turns a quote response into contact links for a callback. handleMessage parses the normalized
 * message into repeated field lists keyed by tag. It pairs each text entry with the URL or phone
 * at the same position, then reports both lists through onQuotes. handleText passes a plain text
 * response to onError.
 */
package app.alerts;

import app.LogUtils;
import app.ObjectVector;
import app.StringVector;
import app.handlers.AbstractFixHandler;
import messages.MessageParser;
import messages.MessageProxy;
import messages.core.FixTags;
import app.subscription.ContactLink;

import java.util.Hashtable;

public class QuoteMessageHandler extends AbstractFixHandler {
    private final QuoteCallback listener;

    public QuoteMessageHandler(QuoteCallback listener) {
        this.listener = listener;
    }

    @Override
    protected void handleMessage(MessageProxy message) {
        Hashtable fields = MessageParser.parseFields(message.getNormalized());
        StringVector texts = (StringVector) fields.get(new Integer(FixTags.text.getTag()));
        StringVector urls = (StringVector) fields.get(new Integer(FixTags.url.getTag()));
        StringVector phones = (StringVector) fields.get(new Integer(FixTags.whiteLabeledPhone.getTag()));
        ObjectVector links = new ObjectVector();
        ObjectVector phoneLinks = new ObjectVector();
        // With no text fields both lists stay empty, yet onQuotes is still called below.
        if (texts != null) {
            for (int i = 0; i < texts.size(); ++i) {
                String textValue = (String) texts.get(i);
                if (i < texts.size()) {
                    // Lists line up by position: text i pairs with url i, and a shorter url list
                    // gives null for later entries. A non-empty URL wins, so an entry with both a
                    // URL and a phone becomes only a URL link.
                    String url = (String) ((urls != null && urls.size() > i) ? urls.get(i) : null);
                    if (LogUtils.isNotEmpty(url)) {
                        links.add(ContactLink.createUrl(textValue, url));
                    } else {
                        // The phone is read only when the URL is empty, and entries with neither
                        // are dropped. For example, texts [A, B], urls ["x"] and phones ["", "5"]
                        // give URL link A and phone link B.
                        String phone = (String) ((phones != null && phones.size() > i) ? phones.get(i) : null);
                        if (LogUtils.isNotEmpty(phone)) {
                            phoneLinks.add(ContactLink.createPhone(textValue, phone));
                        }
                    }
                }
            }
        }
        this.listener.onQuotes(links, phoneLinks);
    }

    @Override
    protected void handleText(String text) {
        this.listener.onError(text);
    }
}
