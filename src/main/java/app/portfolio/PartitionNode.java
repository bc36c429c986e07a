/*
 * Keeps one portfolio row as two Orders: static fields that persist, and live fields that are kept
 * only while the row is live, plus children merged by key. applyOrder sorts each incoming tag by a
 * flag bit in its definition. It registers conidex values in a caller-supplied map, so a later
 * node with the same conidex picks up the earlier node's missing static fields. It recomputes a
 * formatted change price when relevant tags arrive. snapshot combines both parts into a new Order.
 */
package app.portfolio;

import app.LogUtils;
import app.market.Order;
import messages.core.FixTag;
import messages.core.FixTags;
import messages.core.StringTag;
import pricing.MarketRecord;
import pricing.TradingControl;

import java.util.Map;
import java.util.Vector;

class PartitionNode {
    /**
     * Live fields and children; its fields are cleared when live turns off, but its children are
     * not.
     */
    private Order liveItems = new Order();
    /**
     * Static fields, updated whatever the live state.
     */
    private Order items = new Order();
    private boolean live;

    boolean isLive() {
        return this.live;
    }

    boolean isEmpty2() {
        return this.liveItems.isHalted();
    }

    public int getSize() {
        return this.items.getKeyHash();
    }

    public String getName() {
        return this.items.getDescriptionText();
    }

    /**
     * live is assigned before applyOrder because it decides whether non-static tags are kept; a
     * null order yields an empty node.
     */
    PartitionNode(Order order, boolean live, Map<String, PartitionNode> conidsExMap) {
        this.live = live;
        if (order != null) {
            applyOrder(order, conidsExMap);
        }
    }

    /**
     * Applies an update of the row; conidexes seen are registered in the given map.
     */
    void update(Order order, Map<String, PartitionNode> conidsExMap) {
        applyOrder(order, conidsExMap);
    }

    /**
     * Applies an update of the row without tracking its conidex.
     */
    void update(Order order) {
        // A fresh throwaway map means registerTag never finds an earlier node, so no fields are
        // merged across nodes.
        applyOrder(order, new java.util.HashMap<String, PartitionNode>());
    }

    void applyOrder(Order order, Map<String, PartitionNode> conidsExMap) {
        Order existing;
        boolean hasMarketDataIds = false;
        // Incoming children merge into the existing child with the same key or are added when new,
        // whatever the live state.
        if (!order.getChildren().isEmpty()) {
            Map children = this.liveItems.getChildren();
            for (Map.Entry<Integer, Order> it : order.getChildren().entrySet()) {
                existing = (Order) children.get(it.getKey());
                if (existing != null) {
                    existing.mergeFrom(it.getValue());
                } else {
                    children.put(it.getKey(), it.getValue());
                }
            }
        }
        Vector received = order.getFields();
        int n = received.size();
        for (int i = 0; i < n; i++) {
            FixTag rawTag = (FixTag) received.elementAt(i);
            FixTags.TagDefinition td = rawTag.getDefinition();
            // Flag bit 2 marks static tags; the others are kept only while live.
            if ((td.getFlags() & 2) > 0) {
                this.items.replaceField(rawTag);
                if (td == FixTags.conidex) {
                    registerTag(conidsExMap, (StringTag) rawTag);
                }
                if (td == FixTags.secType) {
                    hasMarketDataIds = true;
                }
                if (td == FixTags.priceRenderingHint) {
                    hasMarketDataIds = true;
                }
            } else if (this.live) {
                this.liveItems.replaceField(rawTag);
                if (td == FixTags.changePrice) {
                    hasMarketDataIds = true;
                }
            }
        }
        // Runs after all tags are applied, so it sees the final values of both parts; secType,
        // priceRenderingHint or changePrice in this update triggers it.
        if (hasMarketDataIds) {
            existing = this.liveItems;
            existing.replaceField(FixTags.changePriceFormatted.parseValue(MarketRecord.stripLeadingZeros(existing.getFlag(), this.items.getPrimaryCode(), this.items.getCount())));
        }
    }

    /**
     * The first node seen with a conidex is registered. A different node with the same key later
     * takes over the entry after the old node's static fields are copied into its items wherever
     * they are missing. Registering the same node again changes nothing.
     */
    private void registerTag(Map<String, PartitionNode> conidsExMap, StringTag st) {
        String key = st.getValue();
        PartitionNode old = conidsExMap.get(key);
        if (old == null) {
            conidsExMap.put(key, this);
        } else if (old != this) {
            old.addMissingFields(this.items);
            conidsExMap.put(key, this);
        }
    }

    /**
     * Copies each of this node's static tags into the given Order only where that Order has no
     * value for the tag number, so existing values are kept.
     */
    void addMissingFields(Order anotherPartition) {
        Vector anotherTags = this.items.getFields();
        int n = anotherTags.size();
        for (int i = 0; i < n; i++) {
            FixTag t = (FixTag) anotherTags.elementAt(i);
            if (anotherPartition.getFieldValue(t.getDefinition().getTag()) == null) {
                anotherPartition.addField(t);
            }
        }
    }

    /**
     * Going from live to not live clears the live fields, so they must arrive again after live is
     * restored.
     */
    void setLive(boolean live) {
        if (this.live && !live) {
            this.liveItems.getFields().removeAllElements();
        }
        this.live = live;
        if (TradingControl.isLoginPending()) {
            LogUtils.logValue(this.items.getDescriptionText() + " LIVE=" + live, true);
        }
    }

    /**
     * Static fields are copied first and live ones second. Because copyInto sets contract and
     * parent each time and uses putAll for children, the live part overwrites those from the
     * static part.
     */
    public Order snapshot() {
        Order order = new Order();
        copyInto(this.items, order);
        if (this.live) {
            copyInto(this.liveItems, order);
        }
        return order;
    }

    private void copyInto(Order donor, Order recipient) {
        Vector tags = donor.getFields();
        int n = tags.size();
        for (int i = 0; i < n; i++) {
            recipient.addField((FixTag) tags.elementAt(i));
        }
        recipient.setContract(donor.getContract());
        recipient.setParent(donor.getParent());
        recipient.getChildren().putAll(donor.getChildren());
    }
}
