/*
 * Wraps a portfolio response for parsing and passes the row id and partition row id tag numbers to
 * the parser. Getters read single values from the message's fields.
 */
package app.portfolio;

import app.market.MessageParser;
import messages.MessageProxy;
import messages.core.FixTags;

public class UPortfolioResponse extends MessageParser {
    private static final int[] fields = new int[]{FixTags.rowId.getTag(), FixTags.partitionRowId.getTag()};
    private final String sessionValue;

    String getSessionValue() {
        return this.sessionValue;
    }

    public UPortfolioResponse(MessageProxy message) {
        super(message, fields);
        // The subType is read once here, while the other getters parse the fields again on each
        // call.
        this.sessionValue = FixTags.subType.parseValue(message.getFields());
    }

    Integer getViewportPosition() {
        return FixTags.viewportStart.parseValue(getMessage().getFields());
    }

    Integer getPageSize() {
        return FixTags.pageSize.parseValue(getMessage().getFields());
    }

    Integer getSortIndex() {
        return FixTags.sortIndex.parseValue(getMessage().getFields());
    }

    String getFilter() {
        return FixTags.positionsHolderId.parseValue(getMessage().getFields());
    }
}
