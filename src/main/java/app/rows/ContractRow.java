/*
 * A row backed by a QuotePersistentItem and optionally a cached contract record. Labels are chosen
 * from the item's descriptions depending on whether it is a combo with legs, a type accepted by
 * isSpecialType, or anything else. Several of these choices also depend on TradingControl's
 * read-only state. buildInfo creates a ServerRecord on first success and then reuses it.
 * getContract and getSecondaryContract return the same record.
 */
package app.rows;

import app.LogUtils;
import app.quote.QuotePersistentItem;
import app.session.ServerRecord;
import contract.ComboContract;
import contract.SecType;
import pricing.CachedRecord;
import pricing.MarketRecord;
import pricing.TradingControl;

public class ContractRow extends BaseRow implements RowInfo {

    private CachedRecord contract;
    private ServerRecord info;
    /**
     * Null-checked only in hasPosition, isOption and buildInfo; the label and name methods need it
     * to be non-null.
     */
    private final QuotePersistentItem source;
    // label with the exchange suffix, kept once it has been built
    private String cachedLabel;


    @Override
    public Object getPayload() {
        return buildInfo();
    }


    @Override
    public CachedRecord getContract() {
        return contract;
    }


    public QuotePersistentItem getQuoteItem() {
        return getSource();
    }

    public QuotePersistentItem getSource() {
        return source;
    }


    protected void setContract(CachedRecord rec) {
        contract = rec;
    }


    @Override
    public boolean hasPosition() {
        // True only for a combo contract that has legs.
        ComboContract cc = source != null ? source.getConIdEx() : null;
        return cc != null && cc.hasLegs();
    }


    @Override
    public boolean isOption() {
        return source != null && SecType.OPTION.matchesCode(source.getSecType());
    }


    @Override
    public CachedRecord getSecondaryContract() {
        return contract;
    }


    public boolean isRestricted() {
        return false;
    }


    public ContractRow(QuotePersistentItem src) {
        source = src;
    }


    public String getText(boolean as) {
        return source.resolveDisplayName(as);
    }


    /**
     * Combos use description 3, special types use the local symbol, and others use description 2,
     * falling back to description 1 when that is empty.
     */
    public String getShortLabel() {
        String type = source.getSecType();
        String label;
        if (hasPosition()) {
            label = source.getDescription3();
        } else if (isSpecialType(type)) {
            label = source.getLocalSymbol();
        } else {
            label = source.getDescription2();
            if (!LogUtils.isNotEmpty(label)) {
                label = source.getDescription1();
            }
        }
        return label;
    }


    /**
     * '&&' binds tighter than '||', so futures count only while the read-only state is disabled;
     * stocks, forex and indexes always count.
     */
    public static boolean isSpecialType(String type) {
        return SecType.STOCK.matchesCode(type)
                || SecType.FUTURE.matchesCode(type) && !TradingControl.getInstance().getReadOnlyState().isEnabled()
                || SecType.FOREX.matchesCode(type)
                || SecType.INDEX.matchesCode(type);
    }


    /**
     * True only while the read-only state is enabled and the parameter matches the future code.
     */
    public static boolean matchesAccount(String param) {
        return TradingControl.getInstance().getReadOnlyState().isEnabled()
                && LogUtils.equalsIgnoreEmpty(param, SecType.FUTURE.getCode());
    }


    /**
     * Returns null for special types; only a label with the exchange suffix is cached, e.g. "ABC"
     * with exchange "X" becomes "ABC@X", so without the read-only state or an exchange name it is
     * recomputed on every call.
     */
    public String getDisplayLabel() {
        String type = source.getSecType();
        String label;
        if (hasPosition()) {
            label = source.getDescription3();
        } else if (isSpecialType(type)) {
            label = null;
        } else if (!LogUtils.isEmpty(cachedLabel)) {
            label = cachedLabel;
        } else {
            label = source.getDescription2();
            if (LogUtils.isEmpty(label)) {
                label = source.getDescription1();
            }
            if (!LogUtils.isEmpty(label)) {
                String extra = source.resolveExchangeName(false);
                if (!LogUtils.isEmpty(extra) && TradingControl.getInstance().getReadOnlyState().isEnabled()) {
                    label = label + "@" + extra;
                    cachedLabel = label;
                }
            }
        }
        return label;
    }


    /**
     * If the source has no security type, info stays null and the next call tries again; server
     * info is taken only from a MarketRecord contract, otherwise it is null.
     */
    public ServerRecord buildInfo() {
        if (info != null) {
            return info;
        } else {
            QuotePersistentItem p2 = getSource();
            if (p2 != null && p2.hasSecType()) {
                CachedRecord c2 = getContract();
                info = new ServerRecord(c2 instanceof MarketRecord ? ((MarketRecord) c2).getServerInfo() : null, p2.getSecType());
            }
            return info;
        }
    }


    public String getName() {
        return source.getDisplayName();
    }
}
