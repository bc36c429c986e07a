/*
 * Splits a search reply into token groups and turns each one into an entry of items, in reply
 * order. A group that carries a search key becomes a ComboInfo, and any other group becomes a
 * SecurityTypeGroupList. A list with no type groups is held back and joined with the next one.
 */
package contract;

import app.ObjectVector;
import messages.Message2;
import messages.MessageParser;
import messages.MessageProxy;
import messages.core.FixTags;
import java.util.ArrayList;

public class ContractResponse extends Message2 {
    private final ArrayList<ResponseBase> items;

    public ContractResponse() {
        this(null);
    }

    public ContractResponse(Integer i) {
        super("");
        this.items = new ArrayList();
    }

    public ArrayList<ResponseBase> getItems() {
        return this.items;
    }

    public static ContractResponse parse(MessageProxy proxy) {
        ContractResponse r = new ContractResponse();
        // The normalized tokens are grouped on the companyHeader and companyName tags.
        ObjectVector groups = MessageParser.groupByTagsOrdered(new int[]{FixTags.companyHeader.getTag(), FixTags.companyName.getTag()}, proxy.getNormalized(), false);
        int size = groups.size();
        SecurityTypeGroupList container = null;
        for (int i = 0; i < size; i++) {
            ObjectVector tokens = (ObjectVector) groups.get(i);
            if (ResponseBase.hasComboLegs(tokens)) {
                r.items.add(ComboInfo.parse(tokens));
            } else {
                SecurityTypeGroupList item = SecurityTypeGroupList.parse(tokens);
                // a list without types is held back and merged into the following one
                if (container != null) {
                    container.mergeFrom(item);
                    item = container;
                }
                // For example, a list A with no types followed by a list B with two types yields
                // one entry: A takes B's fields and types and is added. A ComboInfo between them
                // does not clear the held list, and a type-less list at the end of the reply is
                // never added.
                if (item.getTypes().isEmpty()) {
                    container = item;
                } else {
                    r.items.add(item);
                    container = null;
                }
            }
        }
        return r;
    }
}
