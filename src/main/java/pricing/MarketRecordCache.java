package pricing;

import app.LogUtils;
import contract.ComboContract;
import marketdata.Bitmask;
import marketdata.MarketDataMessage;
import marketdata.Subscription;
import marketdata.Flags;
import contract.Conidex;
import marketdata.MessageFilter;
import messages.Message2;
import messages.MessageFinder;
import messages.core.FixTags;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MarketRecordCache {

    /**
     * Keyed by contract name plus optional ":source"; byServerId indexes the same records by their
     * own key.
     */
    final Map<String, MarketRecord> byKey = new ConcurrentHashMap<String, MarketRecord>();
    private final Map<String, MarketRecord> byServerId = new ConcurrentHashMap<String, MarketRecord>();

    /**
     * Finds or creates a market data record for contract and source
     *
     * @param nativeContract invoker for the original contract (from UI)
     * @param contract       the mapped contract used to invoke data
     * @param source         the market data source/origin for a record
     * @return the cached record
     */
    public MarketRecord getOrCreate(ComboContract nativeContract, ComboContract contract, String source) {

        String fullName;
        // a leg of the mapped contract is keyed by its conId and the mapped contract's name
        if (contract != null && contract.containsLegFor(nativeContract)) {
            // A leg is keyed inside its combo, so the same contract standalone and as a leg get
            // separate records.
            fullName = Integer.toString(nativeContract.getConId()) + "|" + contract.getFullName();
        } else {
            fullName = nativeContract.getFullName();
        }

        if (LogUtils.isNotEmpty((CharSequence) source)) {
            fullName += ":" + source;
        }

        // The get and put are separate steps, so two threads can both create a record for the same
        // key and the last put wins.
        MarketRecord record = byKey.get(fullName);
        if (record == null) {
            record = createRecord(nativeContract);
            record.setLastSource(source);
            byKey.put(fullName, record);
            byServerId.put(record.getKey(), record);
        }
        return record;
    }

    protected MarketRecord createRecord(ComboContract lookup) {
        return new MarketRecord(lookup);
    }

    /**
     * The record of a contract; a leg keeps the combo it belongs to as parent, and the exchange,
     * when given, becomes the record's source.
     */
    public MarketRecord getRecord(Conidex conidex, Conidex parent, String exchange) {
        return getOrCreate(conidex.contract(), parent != null ? parent.contract() : null, exchange);
    }

    /**
     * The subscription of the record with this server id, as a list the caller may add to.
     */
    public List<Subscription> subscriptions(String key) {
        List<Subscription> out = new ArrayList<Subscription>();
        MarketRecord record = byServerId.get(key);
        if (record != null) {
            out.add(record.getOrCreateSubscription());
        }
        return out;
    }

    /**
     * The subscriptions of the legs of a combo.
     */
    public List<Subscription> legSubscriptions(List<MarketRecord> legs, Conidex combo) {
        List<Subscription> out = new ArrayList<Subscription>();
        for (MarketRecord leg : legs) {
            out.add(new Subscription(leg.getKey(), leg.fields(), Flags.EMPTY, leg.getConIdEx(),
                    combo != null ? combo.toString() : null, null));
        }
        return out;
    }

    /**
     * The subscriptions of every record some listener watches.
     */
    public List<Subscription> allSubscriptions() {
        List<Subscription> out = new ArrayList<Subscription>();
        for (MarketRecord record : byKey.values()) {
            if (!record.fields().getValues().isEmpty()) {
                out.add(record.getOrCreateSubscription());
            }
        }
        return out;
    }

    /**
     * Forgets what was subscribed, so the records are subscribed again; a full reset drops the
     * records too.
     */
    public void reset(boolean full) {
        for (MarketRecord record : byKey.values()) {
            record.resetBuffers();
        }
        if (full) {
            byKey.clear();
            byServerId.clear();
        }
    }

    /**
     * Values like positions belong to the account, so they are dropped and the records asked for
     * again.
     */
    public void onAccountChanged() {
        for (MarketRecord record : byKey.values()) {
            record.clearFields(true);
            record.resetBuffers();
        }
    }

    public void update(MarketDataMessage message) {
        applyUpdates(message);
    }

    public MarketRecord findByServerId(String serverId) {
        return byServerId.get(serverId);
    }

    public List<marketdata.MarketRecord> getAllMarketData() {
        List<marketdata.MarketRecord> records = new ArrayList<marketdata.MarketRecord>();
        for (MarketRecord cachedRecord : byKey.values()) {
            marketdata.MarketRecord data = cachedRecord.buildRecordSnapshot();
            if (data != null) {
                records.add(data);
            }
        }
        return records;
    }

    public List<marketdata.MarketRecord> getMarketDataFor(String serverId) {
        List<marketdata.MarketRecord> dataRecords = new ArrayList<marketdata.MarketRecord>();

        MarketRecord record = byServerId.get(serverId);
        if (record != null) {
            marketdata.MarketRecord data = record.buildRecordSnapshot();
            if (data != null) {
                dataRecords.add(data);
            } else {
                // no snapshot yet: create a placeholder record for the symbol
                if (LogUtils.isNotEmpty((CharSequence) record.getSymbolName())) {
                    data = new marketdata.MarketRecord(serverId, record.getSymbolName(),
                            Bitmask.EMPTY, null, null, record.getLastSource());
                    // The placeholder is marked delayed when the record asks for a forced refresh.
                    data.setDelayed(record.isForceRefresh());
                    dataRecords.add(data);
                }
            }
        } else {
            LogUtils.logFailure("Unable to find record serverId for add mkt data:" + serverId);
        }

        return dataRecords;
    }

    public List<marketdata.MarketRecord> toMarketData(List<MarketRecord> list, ComboContract override) {
        List<marketdata.MarketRecord> records = new ArrayList<marketdata.MarketRecord>();
        for (MarketRecord record : list) {
            marketdata.MarketRecord data = record.buildRecordSnapshot();
            if (data == null) {
                // placeholder record when no snapshot exists yet
                data = new marketdata.MarketRecord(record.getKey(), record.getSymbolName(), Bitmask.EMPTY, null, null, record.getLastSource());
            }
            // Every snapshot's extra is overwritten, and cleared to null when there is no
            // override.
            data.setExtra(override != null ? override.getFullName() : null);
            records.add(data);
        }
        return records;
    }

    public void applyUpdates(MessageFilter filter) {
        for (Message2 message : MessageFinder.find(FixTags.serverId.getKey(), filter)) {
            String serverId = FixTags.serverId.getValue(message);
            if (LogUtils.isNotEmpty((CharSequence) serverId)) {
                String groups = FixTags.bboExchangeMap.getValue(message);
                // Each message's exchange groups are registered before its record is updated.
                registerOptions(groups);

                // A server id not cached here is looked up in shared orders and then in positions.
                CachedRecord record = byServerId.get(serverId);
                if (record == null) {
                    TradingControl pool = TradingControl.getInstance();
                    record = pool.getSharedOrders().findByServerId(serverId);
                    if (record == null) {
                        record = pool.getPositions().findByServerId(serverId);
                    }
                }
                if (record != null) {
                    record.applyMessage(message);
                }
            }
        }
    }

    public void setAllEnabled(boolean connected) {
        for (MarketRecord record : byKey.values()) {
            record.clearFields(connected);
        }
    }

    public void refreshAll() {
        for (MarketRecord mkt : byKey.values()) {
            mkt.resetBuffers();
        }
    }

    public static void registerOptions(String groups) {
        if (LogUtils.isNotEmpty((CharSequence) groups)) {
            //split item by colon into group and exchanges
            String[] parts = groups.split(":");
            if (parts.length > 1) {
                String groupName = parts[0];
                String groupValues = parts[1];

                //parse key/pairs
                Map<String, String> keyPairs = new LinkedHashMap<String, String>();
                for (String kp : groupValues.split(",")) {
                    String[] pair = kp.split("/");
                    if (pair.length > 1) {
                        String currency = pair[0];
                        String exchange = pair[1];
                        if (LogUtils.isNotEmpty((CharSequence) currency) && LogUtils.isNotEmpty((CharSequence) exchange)) {
                            // A repeated currency keeps the last exchange, and the insertion order
                            // is kept.
                            keyPairs.put(currency, exchange);
                        }
                    }
                }

                TradingControl.getInstance().registerGroup(groupName, keyPairs);
            }
        }
    }

}
