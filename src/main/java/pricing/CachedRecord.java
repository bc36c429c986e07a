package pricing;

import app.LogUtils;
import contract.ComboContract;
import marketdata.ColumnIds;
import messages.FixMessage;
import messages.Message2;
import messages.core.FixTag;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A record kept for one contract under a server id. Every update merges the tags it carries into
 * the record, so values from earlier updates stay until the server sends new ones, and the
 * listeners registered for the changed columns are told.
 */
public class CachedRecord {
    private final ComboContract contract;
    private final String key;
    private final AccountInfo accountInfo;
    /**
     * Last text value of every tag received, keyed by tag number.
     */
    private final Map<Integer, String> values = new ConcurrentHashMap<Integer, String>();
    private volatile List<Integer> changes = Collections.emptyList();
    private String secType;
    private String lastPrice;
    private int dataTicker;
    private String marketDataAvailability;
    private Long widePriceAttributes;
    private String availableComboTypes;
    private String contractDescription1;
    private String contractDescription2;
    private String contractDescription4;

    public CachedRecord(ComboContract contract, String key) {
        this.contract = contract;
        this.key = key;
        this.accountInfo = createAccountInfo(contract);
    }

    protected AccountInfo createAccountInfo(ComboContract contract) {
        return new AccountInfo(contract);
    }

    public AccountInfo getAccountInfo() {
        return accountInfo;
    }

    /**
     * The server id under which updates for this record arrive.
     */
    public String getKey() {
        return key;
    }

    public String getServerId() {
        return key;
    }

    public String getUniqueId() {
        return key;
    }

    public ComboContract getContract() {
        return contract;
    }

    public ComboContract getCombo() {
        return contract;
    }

    /**
     * The contract as conid plus exchange, for example "265598@SMART".
     */
    public String getConIdEx() {
        return contract != null ? contract.getFullName() : null;
    }

    public String getConidExchange() {
        return contract != null ? contract.getExchange() : null;
    }

    public String getCode() {
        return secType;
    }

    public String getColorKey() {
        return secType != null ? secType : getConIdEx();
    }

    public void setSecType(String secType) {
        this.secType = secType;
    }

    public String getText() {
        return lastPrice;
    }

    public void setLastPrice(String lastPrice) {
        this.lastPrice = lastPrice;
    }

    public int getLevel() {
        return dataTicker;
    }

    public void setDataTicker(int dataTicker) {
        this.dataTicker = dataTicker;
    }

    public String getMarketDataAvailability() {
        return marketDataAvailability;
    }

    public void setMarketDataAvailability(String marketDataAvailability) {
        this.marketDataAvailability = marketDataAvailability;
    }

    public Long getWidePriceAttributes() {
        return widePriceAttributes;
    }

    public void setWidePriceAttributes(Long widePriceAttributes) {
        this.widePriceAttributes = widePriceAttributes;
    }

    public String getAvailableComboTypes() {
        return availableComboTypes;
    }

    public void setAvailableComboTypes(String availableComboTypes) {
        this.availableComboTypes = availableComboTypes;
    }

    public String getContractDescription1() {
        return contractDescription1;
    }

    public void setContractDescription1(String value) {
        contractDescription1 = value;
    }

    public String getContractDescription2() {
        return contractDescription2;
    }

    public void setContractDescription2(String value) {
        contractDescription2 = value;
    }

    public String getContractDescription4() {
        return contractDescription4;
    }

    public void setContractDescription4(String value) {
        contractDescription4 = value;
    }

    /**
     * The column ids changed by the last update.
     */
    public List<Integer> getChanges() {
        return changes;
    }

    /**
     * The last value received for a tag, or null when none arrived yet.
     */
    public String getValue(int tag) {
        return values.get(tag);
    }

    protected void putValue(int tag, String value) {
        if (value == null) {
            values.remove(tag);
        } else {
            values.put(tag, value);
        }
    }

    /**
     * The text of a column, read from the tag of the same number.
     */
    public String getColumnText(int columnId) {
        return getValue(ColumnIds.forId(columnId).getValue());
    }

    /**
     * Merges an update whose class is a plain message (order and list items).
     */
    public void update(FixMessage update) {
        applyMessage(update);
    }

    /**
     * Merges every tag of the message into the record, then notifies the listeners of the
     * changed columns. Returns the changed column ids.
     */
    public List<Integer> applyMessage(Message2 message) {
        List<Integer> changed = new ArrayList<Integer>(accountInfo.applyMessage(message));
        for (Object item : message.getFields()) {
            FixTag field = (FixTag) item;
            int tag = field.getTagNumber();
            putValue(tag, field.getValueString());
            if (!changed.contains(tag)) {
                changed.add(tag);
            }
        }
        String ticker = values.get(messages.core.FixTags.dataTicker.getTag());
        if (ticker != null) {
            try {
                dataTicker = Integer.parseInt(ticker);
            } catch (NumberFormatException e) {
                LogUtils.logFailure("CachedRecord: bad ticker " + ticker);
            }
        }
        lastPrice = values.get(messages.core.FixTags.lastPrice.getTag());
        onApplied(message, changed);
        changes = changed;
        notifyChanged(changed);
        return changed;
    }

    /**
     * Hook for subclasses to read typed values from a merged message before listeners are told.
     */
    protected void onApplied(Message2 message, List<Integer> changed) {
    }

    /**
     * Tells whoever watches the record which columns changed; the base record has no watchers.
     */
    protected void notifyChanged(List<Integer> changed) {
    }

    /**
     * Tells the watchers again about every value the record holds now.
     */
    public void refresh() {
        notifyChanged(new ArrayList<Integer>(values.keySet()));
    }

    /**
     * Drops received values. With forcedOnly only the merged message state is dropped and the
     * contract settings kept.
     */
    public void reset(boolean forcedOnly) {
        accountInfo.reset(!forcedOnly);
        values.clear();
        changes = Collections.emptyList();
        lastPrice = null;
        marketDataAvailability = null;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + key + ", " + getConIdEx() + "]";
    }
}
