/*
 * Pairs a symbol filter with an item group, starts disabled, and builds its label from both.
 */
package app.store;

import app.LogUtils;

public class LabeledPair extends LabeledBase {
    private final SymbolFilter first;
    private final ItemGroup second;

    public SymbolFilter getFirst() {
        return first;
    }

    public ItemGroup getSecond() {
        return second;
    }

    public LabeledPair(SymbolFilter first, ItemGroup second) {
        super(false);
        this.first = first;
        this.second = second;
        refreshLabel();
    }

    public void refreshLabel() {
        // Uses the filter's group when it is non-empty, otherwise its exchange. For example, an
        // empty group, exchange "EX" and a group labelled "Top" give "EX - Top". Call again after
        // either side changes.
        setLabel((LogUtils.isNotEmpty(first.getGroup()) ? first.getGroup() : first.getExchange()) + " - " + second.getLabel());
    }
}
