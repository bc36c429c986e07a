/*
 * Lists the FIX tags read from a news details message. Each static instance adds itself to a
 * shared registry in declaration order. parse hands the normalized message and that registry to
 * MessageParser.parseInto, and the resulting list is what ParsedNewsList exposes.
 */
package news;

import app.NamedSelector;
import app.ObjectVector;
import messages.MessageParser;
import messages.MessageProxy;
import messages.core.FixTags;

public class NewsField extends NamedSelector {

    /**
     * Must stay declared above the static fields. Static initializers run in textual order, so
     * each constructor needs the registry to exist when it calls add.
     */
    private static final ObjectVector registry = new ObjectVector();

    public static NewsField newsId = new NewsField("news id", FixTags.newsId);
    public static NewsField attributes = new NewsField("news attributes", FixTags.newsAttrib);
    public static NewsField content = new NewsField("news content", FixTags.newsContent);
    public static NewsField nextChainId = new NewsField("news next chain ID", FixTags.newsNextChainId);
    public static NewsField prevChainId = new NewsField("news prev chain ID", FixTags.newsPrevChainId);
    public static NewsField provider = new NewsField("news provider", FixTags.newsProvider);
    public static NewsField topics = new NewsField("news topics", FixTags.newsTopics);
    public static NewsField headline = new NewsField("news headline", FixTags.headline);
    public static NewsField tickers = new NewsField("news tickers", FixTags.tickers);

    /**
     * Any instance created later also joins the registry and changes every later parse.
     */
    public NewsField(String name, FixTags.FixTag selector) {
        super(name, selector);
        registry.add(this);
    }

    public static ObjectVector parse(MessageProxy fix) {
        return MessageParser.parseInto(fix.getNormalized(), registry);
    }
}
