/*
 * One row of the related positions table, tied to the market record for a single symbol. The
 * record is looked up once per row. subscribe and unsubscribe attach the row as a listener, and
 * each record event asks the owning model to refresh the row. getState reports the column flags
 * the model sets. The display name is the record's description up to the first '@', or the symbol
 * when that is empty.
 */
package atws.activity.contractdetails2;

import app.LogUtils;

import app.rows.BaseRow;
import app.rows.RowInfo;

import marketdata.Flags;

import contract.ComboContract;

import pricing.CachedRecord;
import pricing.MarketRecord;
import pricing.StateListener;
import pricing.TradingControl;

import java.util.List;

class RelatedPositionsTableRow extends BaseRow implements RowInfo, StateListener {
    /**
     * Separator between the name part and the rest of a record description.
     */
    private static final String SEPARATOR = Character.toString('@');
    private final MarketRecord record;
    private final RelatedPositionsTableModel tableModel;
    /**
     * Replaced by setColumns before each subscription and returned from getState.
     */
    private final Flags columns = new Flags();

    @Override
    public CachedRecord getSecondaryContract() {
        return getRecordCopy();
    }

    @Override
    public CachedRecord getContract() {
        return getRecord();
    }

    /**
     * @param tableModel - source requesting this row
     * @param symbol     - symbol to perform requests
     */
    RelatedPositionsTableRow(final RelatedPositionsTableModel tableModel, final String symbol) {
        this.tableModel = tableModel;
        ComboContract contract = new ComboContract(symbol);
        // The symbol becomes a ComboContract to look up the record, which stays fixed for the
        // row's lifetime.
        record = TradingControl.getInstance().getOrCreateRecord(contract, "0");
    }

    public MarketRecord getRecord() {
        return record;
    }

    /**
     * Returns the record itself, so getSecondaryContract and getContract expose the same record.
     */
    public MarketRecord getRecordCopy() {
        return record;
    }

    void setColumns(final List<Integer> ids) {
        columns.clear();
        columns.addAll(ids);
    }

    void unsubscribe() {
        // stop listening to record updates
        record.unsubscribe(this, true);
    }

    void subscribe() {
        // start listening to record updates
        record.subscribe(this, true);
    }

    @Override
    public void onEvent(MarketRecord rec) {
        // The event's record argument is not used; the model re-renders this row on the UI thread.
        tableModel.notifyRowChanged(this);
    }

    @Override
    public Flags getState() {
        return columns;
    }

    public String getDisplayName() {
        String desc = stripSuffix(getRecord().getDescription());
        // Example: a description of " @XYZ" strips to an empty string, so the symbol is shown
        // instead.
        if (!LogUtils.isNotEmpty(desc)) {
            desc = record.getSymbol();
        }
        return desc;
    }

    @Override
    public String toString() {
        return "RelatedPositionsTableRow[record=" + record + "]";
    }

    private String stripSuffix(String fullDescription) {
        if (LogUtils.isNotEmpty(fullDescription) &&
                fullDescription.contains(SEPARATOR)) {
            // '@' has no special meaning in the split pattern, so "ABC 100 @XYZ" gives "ABC 100"
            // after trimming.
            String[] split = fullDescription.split(SEPARATOR);
            return split[0].trim();
        }
        return fullDescription;
    }
}
