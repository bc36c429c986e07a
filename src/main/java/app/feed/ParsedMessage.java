/*
 * Typed reads of a decoded feed update, each from one FixTags field, e.g. the title comes from the
 * toolId field; FeedModel treats a null result as an absent field.
 */
package app.feed;

import messages.Message2;
import messages.core.FixTags;

public class ParsedMessage extends Message2 {
    public ParsedMessage() {
        super("?");
    }


    Integer getCount() {
        return FixTags.maxRows.readIntegerValue(this);
    }


    String getForegroundKey() {
        return FixTags.colAskColor.readStringValue(this);
    }


    String getBackgroundKey() {
        return FixTags.colBidColor.readStringValue(this);
    }


    String getTitle() {
        return FixTags.toolId.readStringValue(this);
    }
}
