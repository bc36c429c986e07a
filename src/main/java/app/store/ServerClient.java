/*
 * Holds a saved list of symbol records and the visible rows built from them. Subclasses supply
 * storage, locality, readiness and change notification. The constructor reads records from storage
 * before publishing itself as instance. requestRefresh fetches groups once; applyState may replace
 * and save records, then rebuilds visible with one LabeledPair per record whose symbol, exchange
 * and filter exist in those groups. insertRow and removeRow edit visible and records together;
 * save writes records back as newline-separated lines.
 */
package app.store;

import app.LogUtils;
import com.connection.util.FieldTokenizer;
import pricing.TradingControl;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class ServerClient {

    protected static ServerClient instance;
    public interface Callback {
        void onComplete();

        void onFailure(String message);
    }

    /**
     * Copy-on-write lets callers iterate the rows while they are being replaced, each iteration
     * seeing a snapshot.
     */
    private final List<LabeledBase> visible = new CopyOnWriteArrayList();
    /**
     * Stays null until the first successful refresh; requestRefresh treats null as "not loaded
     * yet".
     */
    private List<ItemGroup> groups;
    private List<SymbolFilter> records;
    /**
     * True when storage held a value and the client is not local; its negation is sent with the
     * data request.
     */
    private boolean usable;

    public abstract List<NamedItem> getOptions();

    protected abstract void writeStorage(String value);

    protected abstract void setSaving(boolean saving);

    protected abstract boolean isLocal();

    public abstract boolean isReady();

    protected abstract void notifyChanged();

    protected abstract String readStorage();

    /**
     * loadRecords calls the abstract readStorage and isLocal here, before subclass constructors
     * run, so those methods must not rely on subclass instance fields.
     */
    protected ServerClient() {
        loadRecords();
        instance = this;
    }

    public List<LabeledBase> getVisible() {
        return visible;
    }

    public List<ItemGroup> getGroups() {
        return groups;
    }

    public static void clearInstance() {
        instance = null;
    }

    private void loadRecords() {
        String value = readStorage();
        records = new CopyOnWriteArrayList();
        // When not usable, records stays empty and nothing from storage is parsed.
        usable = value != null && !isLocal();
        if (usable) {
            FieldTokenizer tokenizer = new FieldTokenizer(value, "\n");
            while (tokenizer.hasMoreTokens()) {
                SymbolFilter record = parseRecord(tokenizer.nextToken());
                records.add(record);
            }
        }
    }

    public void save() {
        StringBuffer buffer = new StringBuffer();
        int i = 0;
        // size holds the last index, so "\n" goes only between records; with no records an empty
        // string is written.
        int size = records.size() - 1;
        while (i <= size) {
            SymbolFilter next = records.get(i);
            writeRecord(buffer, next);
            if (i < size) {
                buffer.append("\n");
            }
            i++;
        }
        writeStorage(buffer.toString());
        setSaving(false);
        notifyChanged();
    }

    // One record per line: fields separated by "|", the last one holding "key=value;..." pairs
    private SymbolFilter parseRecord(String line) {
        FieldTokenizer tokenizer = new FieldTokenizer(line, "|");
        // Reads five "|" fields in the same order writeRecord writes them: group, symbol,
        // exchange, filter, then the query pairs, e.g. "G|IBM|EX|F|a=1".
        return new SymbolFilter(tokenizer.nextToken(), tokenizer.nextToken(), tokenizer.nextToken(), tokenizer.nextToken(), ParamUtils.parseQuery(new CopyOnWriteArrayList(), tokenizer.nextToken()));
    }

    private void writeRecord(StringBuffer buffer, SymbolFilter record) {
        ParamUtils.appendPart(buffer, record.getGroup(), "|");
        ParamUtils.appendPart(buffer, record.getSymbol(), "|");
        ParamUtils.appendPart(buffer, record.getExchange(), "|");
        ParamUtils.appendPart(buffer, record.getFilter(), "|");
        ParamUtils.appendQuery(record.getItems(), buffer);
    }

    /**
     * Data is fetched only once; later calls complete immediately with the groups already held.
     */
    public void requestRefresh(final Callback callback) {
        if (groups == null) {
            TradingControl.getInstance().requestData(!usable, new DataListener() {
                @Override
                public void onError(String message) {
                    callback.onFailure(message);
                }

                @Override
                public void onData(ResponseData data) {
                    applyState(data);
                    callback.onComplete();
                }
            });
        } else {
            callback.onComplete();
        }
    }

    /**
     * Records that fail any check stay in records but get no visible row, so they survive later
     * saves.
     */
    private void applyState(ResponseData data) {
        groups = data.getGroups();
        // Filters in the response replace the stored records, mark the client usable and are saved
        // at once.
        if (data.getFilters() != null) {
            records = data.getFilters();
            usable = true;
            save();
        }
        int i = 0;
        int size = records.size();
        List<LabeledBase> source = new CopyOnWriteArrayList();
        while (i < size) {
            SymbolFilter record = records.get(i);
            int symbolIndex = ParamUtils.indexOfName((Collection) groups, record.getSymbol());
            if (symbolIndex != -1) {
                ItemGroup group = groups.get(symbolIndex);
                String filter = record.getFilter();
                // The exchange must name a basic item of the group, and the filter must be empty,
                // "All", or the id of a typed item.
                if (ParamUtils.indexOfName((Collection) group.getBasicItems(), record.getExchange()) != -1 && (LogUtils.isEmpty(filter) || LogUtils.equalsSafe("All", filter) || ParamUtils.indexOfName((Collection) group.getTypedItems(), filter) != -1)) {
                    source.add(new LabeledPair(record, group));
                }
            }
            i++;
        }
        // Rows are built into a separate list first, so visible is emptied only after all checks
        // finish.
        visible.clear();
        visible.addAll(source);
    }

    /**
     * The record goes right after the record of the preceding visible row, keeping hidden records
     * in place. With visible [A,C] and records [A,B,C], inserting X at 1 gives records [A,X,B,C];
     * at 0 it goes first.
     */
    public void insertRow(LabeledPair model, int at) {
        visible.add(at, model);
        records.add(at == 0 ? 0 : records.indexOf(((LabeledPair) visible.get(at - 1)).getFirst()) + 1, model.getFirst());
    }

    public void removeRow(LabeledPair model) {
        visible.remove(model);
        records.remove(model.getFirst());
    }

    /**
     * Empties memory only; storage keeps the old records until save runs.
     */
    public void clearAll() {
        visible.clear();
        records.clear();
    }

    /**
     * Uses the label of the group's basic item whose id equals the record's exchange as the base
     * name.
     */
    public String getRowName(LabeledPair entry) {
        SymbolFilter record = entry.getFirst();
        int index = ParamUtils.indexOfName((Collection) entry.getSecond().getBasicItems(), record.getExchange());
        return uniqueName(entry.getSecond().getBasicItems().get(index).getLabel(), record.getSymbol(), 0);
    }

    // Appends an increasing counter until no stored record uses the name
    private String uniqueName(String exch, String symbol, int count) {
        // With label "NYSE" and symbol IBM: if a record already has group "NYSE" and symbol IBM,
        // "NYSE 1" is tried, then "NYSE 2", until one is free.
        String result = count > 0 ? exch + " " + count : exch;
        return hasRecord(result, symbol) ? uniqueName(exch, symbol, count + 1) : result;
    }

    public boolean hasRecord(String exch, String symbol) {
        return ParamUtils.indexOfEntry(records, exch, symbol) > -1;
    }

    /**
     * Returns false only when data is REALTIME and previous is not; a null previous always allows
     * the change.
     */
    public boolean canTransition(TypedItem previous, TypedItem data) {
        return previous == null || data.getType() != MarketDataType.REALTIME || previous.getType() == MarketDataType.REALTIME;
    }

}
