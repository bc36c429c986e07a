/*
 * Lists the FIX tags read from news headline replies, registering each static instance in
 * declaration order for parse. Unlike NewsField, it includes display time, receipt time and
 * source, and leaves out content, chain ids, topics and tickers. Each parse logs how many records
 * it produced.
 */
package news;

import app.LogUtils;
import app.NamedSelector;
import app.ObjectVector;
import messages.MessageParser;
import messages.MessageProxy;
import messages.core.FixTags;

public class NewsHeadlineField extends NamedSelector {

    /**
     * Must stay above the static fields, because their constructors add to it during static
     * initialization.
     */
    private static final ObjectVector registry = new ObjectVector();

    public static NewsHeadlineField newsId = new NewsHeadlineField("news id", FixTags.newsId);
    public static NewsHeadlineField headline = new NewsHeadlineField("news headline", FixTags.headline);
    public static NewsHeadlineField displayTime = new NewsHeadlineField("news display time", FixTags.displayTime);
    public static NewsHeadlineField attributes = new NewsHeadlineField("news attributes", FixTags.newsAttrib);
    public static NewsHeadlineField receiptTime = new NewsHeadlineField("news receipt time", FixTags.receiptTime);
    public static NewsHeadlineField source = new NewsHeadlineField("news source", FixTags.newsSource);
    public static NewsHeadlineField provider = new NewsHeadlineField("news provider", FixTags.newsProvider);

    public NewsHeadlineField(String name, FixTags.FixTag selector) {
        super(name, selector);
        registry.add(this);
    }

    public static ObjectVector parse(MessageProxy fix) {
        final ObjectVector res = MessageParser.parseInto(fix.getNormalized(), registry);
        LogUtils.logMessage("35=Z Parsed " + res.size() + " news headlines");
        return res;
    }
}
