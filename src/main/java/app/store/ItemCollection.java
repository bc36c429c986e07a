/*
 * Holds a named list of order details built from a list message and later refreshed by updates.
 * load clears and rebuilds the list, one entry per server id section. loadAll matches each update
 * section to an existing entry by server id and applies it. It then notifies the SSO listener,
 * when one is set, with that entry's contract. Updates for ids that were never loaded are skipped,
 * so load must come first.
 */
package app.store;

import app.LogUtils;
import app.ObjectVector;
import contract.ComboContract;
import marketdata.MessageFilter;
import messages.FixMessage;
import messages.MessageParser;
import messages.core.FixTags;
import pricing.MessageListener;
import pricing.TradingControl;

public class ItemCollection {
    private String name;
    private String description;
    private final ObjectVector items = new ObjectVector();

    public ObjectVector getItems() {
        return items;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public void loadAll(MessageFilter filter) {
        // Splits the filter's fields into sections, each starting at a server id tag.
        ObjectVector list = MessageParser.splitByTag(FixTags.serverId.getTag(), filter);
        int size = list.size();
        // Fetched once per batch; when it is null, entries are still updated but no notification
        // is sent.
        MessageListener ssoListener = TradingControl.getInstance().getSsoListener();
        for (int i = 0; i < size; ++i) {
            FixMessage update = (FixMessage) list.get(i);
            String id = FixTags.serverId.readValue(update);
            // Sections without a server id can't be matched and are skipped.
            if (LogUtils.isNotEmpty(id)) {
                OrderDetail contract = this.findItem(id);
                if (contract != null) {
                    contract.update(update);
                    if (ssoListener != null) {
                        ssoListener.onMessage(contract.getConIdEx());
                    }
                }
            }
        }
    }

    /**
     * Linear scan that returns the first entry with that server id, or null; when ids repeat, only
     * the first entry is updated.
     */
    private OrderDetail findItem(String id) {
        OrderDetail contract;
        for (int i = 0; i < items.size(); ++i) {
            contract = (OrderDetail) items.get(i);
            if (LogUtils.equalsText(contract.getServerId(), id)) {
                return contract;
            }
        }
        contract = null;
        return contract;
    }

    public void load(ListMessage data) {
        // Replaces rather than merges: previous entries are dropped before parsing.
        items.removeAllElements();
        name = FixTags.columnName.readValue(data);
        description = FixTags.lastColumnName.readValue(data);
        ObjectVector list = MessageParser.splitByTag(FixTags.serverId.getTag(), data);
        for (int i = 0; i < list.size(); ++i) {
            FixMessage position = (FixMessage) list.elementAt(i);
            // Each section builds its entry from its own conidex and server id, then fills the
            // descriptive fields through initialize.
            ComboContract contract = new ComboContract(FixTags.conidex.readValue(position));
            OrderDetail item = new OrderDetail(contract, FixTags.serverId.readValue(position));
            item.initialize(position);
            items.add(item);
        }
    }
}
