/*
 * Base message for search result groups: the getters read tags from the message's own fields, with
 * getCurrency returning the companyName tag, getDescription the symbol tag and getConId the
 * underConid tag. hasComboLegs scans raw tokens for the searchKey tag, and copyFrom appends
 * another message's fields to this one.
 */
package contract;

import app.ObjectVector;
import messages.FixToken;
import messages.Message2;
import messages.core.FixTags;

public class ResponseBase extends Message2 {
    public static boolean hasComboLegs(ObjectVector tokens) {
        int size = tokens.size();
        for (int i = 0; i < size; i++) {
            if (((FixToken) tokens.get(i)).getTag() == FixTags.searchKey.getTag()) {
                return true;
            }
        }
        return false;
    }

    @Deprecated
    public String getLegacyValue() {
        return FixTags.companyHeader.read(this);
    }

    public String getCurrency() {
        return FixTags.companyName.read(this);
    }

    public String getDescription() {
        return FixTags.symbol.read(this);
    }

    public int getConId() {
        return FixTags.underConid.read(this);
    }

    /**
     * True only when a search key is present and no security type is.
     */
    public boolean isComplete() {
        boolean hasKey = FixTags.searchKey.read(this) != null;
        boolean hasSecType = FixTags.secType.read(this) != null;
        return hasKey && !hasSecType;
    }

    public ResponseBase() {
        super("");
    }

    public void copyFrom(ResponseBase other) {
        getFields().addAll2(other.getFields());
    }
}
