/*
 * Holds one search result group that carries a search key, as ContractResponse builds it when
 * ResponseBase.hasComboLegs finds that tag. parse turns each token into a field, except the
 * secTypeFilter token, whose value is parsed into the SecType list returned by getValues.
 */
package contract;

import app.ObjectVector;
import messages.FixToken;
import messages.core.FixTag;
import messages.core.FixTags;
import messages.core.StringTag;
import java.util.List;

public class ComboInfo extends ResponseBase {
    /**
     * Null unless a secTypeFilter token was parsed; a later such token replaces the earlier list.
     */
    private List<SecType> values;

    public List<SecType> getValues() {
        return values;
    }

    public String getSymbol() {
        return FixTags.symbol.read(this);
    }

    public String getCompanyName() {
        return FixTags.companyName.read(this);
    }

    /**
     * The header text the search shows when a product has no company name.
     */
    public String getCompanyNameFallback() {
        return FixTags.companyHeader.read(this);
    }

    /**
     * Returns the searchKey field, the tag that made this group a ComboInfo.
     */
    public String encode() {
        return FixTags.searchKey.read(this);
    }

    public static ComboInfo parse(ObjectVector tokens) {
        ComboInfo g = new ComboInfo();
        int size = tokens.size();
        for (int i = 0; i < size; i++) {
            FixToken token = (FixToken) tokens.get(i);
            FixTags.FixTag tag = FixTags.findTagById(token.getTag());
            FixTag field = tag.parseValue(token.getValue());
            if (tag == FixTags.secTypeFilter) {
                g.values = SecType.parseList(((StringTag) field).getValue());
            } else {
                g.addField(field);
            }
        }
        return g;
    }
}
