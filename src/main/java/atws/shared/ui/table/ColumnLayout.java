/*
 * Builds and tracks the column lists of one table, in one of two modes. In the classic mode the
 * visible list is the fixed columns, then the base columns, then the extra columns, and rebuildAll
 * builds it. In partitioned mode the visible list is the default columns with instrument and
 * trade-time columns moved to the front, then the extra columns, and rebuildVisible builds it.
 * isPartitioned picks the mode on every call, and so does each getter, so a change of the
 * partition flag after construction switches the lists they return. Every rebuild raises the
 * version counter.
 */
package atws.shared.ui.table;

import atws.shared.app2.ComponentLocator;
import atws.shared.columns.WebAppColumn;
import app.columns.ColumnsDescriptor;
import app.LogUtils;
import pricing.TradingControl;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import app.rows.Row;

/**
 * Column set of a table: fixed columns on the left, customizable base columns, extra columns on the right.
 */
public class ColumnLayout<RowType extends Row> {
    private String id;                                    // main id, it could be watchlist id
    private final LayoutType type;                        // layout type id
    private final List<TableColumn<RowType>> fixedColumns;// can be null, will be always positioned on the left side
    protected List<TableColumn<RowType>> baseColumns;       // can be null, columns that "customized"
    protected final List<TableColumn<RowType>> extraColumns;//can be null, will be always positioned on the right side
    protected List<TableColumn<RowType>> allColumns;        // combined result on the left and right

    private List<TableColumn<RowType>> defaultColumns = new ArrayList<TableColumn<RowType>> ();     // default columns in Partitioned mode
    private List<TableColumn<RowType>> visibleColumns = new ArrayList<TableColumn<RowType>>();     // combined result
    private List<TableColumn<RowType>> partitionedColumns = new ArrayList<TableColumn<RowType>> ();// instrument and trade time columns moved to the front
    private List<TableColumn<RowType>> tailColumns = new ArrayList<TableColumn<RowType>> ();   // last columns combined/added to visible columns in Partitioned mode

    /**
     * Raised by each rebuild and by resetToDefaults; it is never lowered.
     */
    private int version;

    /**
     * EMPTY's id matches none of the ids isPartitioned accepts, so the default columns stay empty.
     * extraColumns is still unassigned when setBaseColumns runs, so rebuildAll reads it as null.
     */
    public ColumnLayout(List<TableColumn<RowType>> baseColumns) {
        id = null;
        type = LayoutType.EMPTY;
        fixedColumns = null;
        setBaseColumns(baseColumns);
        extraColumns = null;
    }

    /**
     * The fields are assigned before setBaseColumns, so its rebuildAll sees the fixed and extra
     * columns. In partitioned mode the defaults come from the descriptor's ids for this type; for
     * PARTITIONED_PORTFOLIO the PORTFOLIO ids are tried next; only when both are empty are the
     * legacy columns migrated.
     */
    public ColumnLayout(String id, LayoutType type, List<TableColumn<RowType>> fixedColumns, List<TableColumn<RowType>> baseColumns, List<TableColumn<RowType>> extraColumns) {
        this.id = id;
        this.type = type;
        this.fixedColumns = fixedColumns;
        this.extraColumns = extraColumns;
        setBaseColumns(baseColumns);

        if (isPartitioned()) {
            List<String> defaultColumnIds = null;
            List<TableColumn<RowType>> defaultColumns = null;

            final ColumnsDescriptor columnsDescriptor = ColumnsDescriptor.getInstance();
            final String typeId = type.getId();
            if (columnsDescriptor != null) {
                defaultColumnIds = columnsDescriptor.getDefaultColumns(typeId);
            }
            if (columnsDescriptor != null && LogUtils.isEmptyList(defaultColumnIds) && LogUtils.equalsValue(typeId, "PARTITIONED_PORTFOLIO")) {
                defaultColumnIds = columnsDescriptor.getDefaultColumns("PORTFOLIO");
            }
            if (!LogUtils.isEmptyList(defaultColumnIds)) {
                defaultColumns = toColumnsFromIds(defaultColumnIds);
                LogUtils.logValue(String.format("WebAppColumnsChooser-Layout: default columnIds for %s 'layout' %s", typeId, defaultColumns), true);
            } else {
                // Uses the argument list, not the copy that setBaseColumns made; migrateLegacy
                // also appends the fixed columns.
                defaultColumns = migrateLegacy(baseColumns);
                LogUtils.logFailure(String.format("WebAppColumnsChooser-Layout: no default columnIds for %s 'layout' migrated legacy default layout.", typeId));
            }

            setDefaultColumns(defaultColumns);
        }
    }

    public ColumnLayout(String id, LayoutType type, TableColumn<RowType> fixedColumn, List<TableColumn<RowType>> baseColumns, List<TableColumn<RowType>> extraColumns) {
        this(id, type, singletonList(fixedColumn), baseColumns, extraColumns);
    }

    public String getId() {
        return id;
    }

    public LayoutType getType() {
        return type;
    }

    /**
     * In partitioned mode these are the defaults without the instrument and trade-time columns,
     * which rebuildVisible moved out; otherwise the base list, which may be null.
     */
    public List<TableColumn<RowType>> getColumns() {
        return isPartitioned() ? defaultColumns : baseColumns;
    }

    public List<TableColumn<RowType>> getFixedColumns() {
        return fixedColumns;
    }

    public List<TableColumn<RowType>> getBaseColumns() {
        return baseColumns;
    }

    public List<TableColumn<RowType>> getPartitionedColumns() {
        return isPartitioned() ? partitionedColumns : fixedColumns;
    }

    public List<TableColumn<RowType>> getExtraColumns() {
        return isPartitioned() ? tailColumns : extraColumns;
    }

    public List<TableColumn<RowType>> getVisibleColumns() {
        return isPartitioned() ? visibleColumns : allColumns;
    }

    public List<TableColumn<RowType>> getDefaultColumns() {// filled only in Partitioned mode
        return defaultColumns;
    }

    public List<TableColumn<RowType>> getRelatedColumns() { // filled only in Partitioned mode
        return partitionedColumns;
    }

    public int getVersion() {
        return version;
    }

    /**
     * A null argument keeps the current base list, which is null in a new layout, but still
     * rebuilds allColumns and raises the version. The list is copied, so later changes to the
     * caller's list do not reach the layout.
     */
    public void setBaseColumns(List<TableColumn<RowType>> baseColumns) {
        if (baseColumns != null) {
            this.baseColumns = new ArrayList<TableColumn<RowType>> (baseColumns);
        }
        rebuildAll();
    }

    /**
     * After this call defaultColumns no longer holds the instrument or trade-time columns. A null
     * argument throws from the ArrayList constructor.
     */
    public void setDefaultColumns(List<TableColumn<RowType>> customColumns) {
        this.defaultColumns = new ArrayList<TableColumn<RowType>> (customColumns);
        rebuildVisible();
    }

    /**
     * Makes one WebAppColumn per id, in the given order and bound to this layout's type; duplicate
     * ids give duplicate columns.
     */
    private List toColumnsFromIds(List<String> ids) {
        List result = new ArrayList();
        for (String id : ids) {
            WebAppColumn actionMonitorColumn = new WebAppColumn(id, type);
            result.add(actionMonitorColumn);
        }
        return result;
    }

    /**
     * fixedColumns must be non-null here, because addAll of null throws. The caller's list itself
     * is left unchanged.
     */
    private List migrateLegacy(List<TableColumn<RowType>> legacy) {
        List<TableColumn<RowType>> columns = new ArrayList(legacy);
        columns.addAll(fixedColumns);
        List result = BaseLayoutManager.migrateLegacyColumns(columns, type);
        LogUtils.logValue(String.format("WebAppColumnsChooser-Layout: migrated default %s to %s", legacy, result), true);
        return result;
    }

    /**
     * Returns a mutable ArrayList, unlike Collections.singletonList, so removeColumn can remove
     * from the fixed list without throwing.
     */
    static public <RowType extends Row> List<TableColumn<RowType> > singletonList(TableColumn<RowType> column) {
        List<TableColumn<RowType> > result = new ArrayList<TableColumn<RowType> > ();
        result.add(column);
        return result;
    }

    /**
     * Without realtime quotes the P&L columns are dropped from every list. The version goes up
     * at least twice: once in rebuildAll and once here.
     */
    public void resetToDefaults() {
        if (!ComponentLocator.getAppHost().hasRealtimeQuotes()) {
            removeColumn("q.rlz.pnl");
            removeColumn("q.urlzd.pnl.perc");
            removeColumn("p.rlz.pnl");
            removeColumn("p.daily.pnl");
            removeColumn("p.urlzd.pnl.perc");
            removeColumn("pp.rlz.pnl");
            removeColumn("pp.daily.pnl");
            removeColumn("pp.urlzd.pnl.perc");
            // The removals above changed only defaultColumns, while the visible list still held
            // the removed columns. Merging the partitioned columns back in and calling
            // setDefaultColumns splits the list again and rebuilds the visible, partitioned and
            // tail lists.
            if (isPartitioned()) {
                List<TableColumn<RowType>> columns = new ArrayList<TableColumn<RowType>>(partitionedColumns);
                columns.addAll(defaultColumns);
                setDefaultColumns(columns);
            }
        }
        rebuildAll();
        version++;
    }

    /**
     * Skips null lists and leaves the partitioned lists untouched. Example: fixed [A], base [B, C]
     * and extra null give [A, B, C], and the version goes up by one.
     */
    public void rebuildAll() {
        allColumns = new ArrayList<TableColumn<RowType> > ();
        if (fixedColumns != null) {
            allColumns.addAll(fixedColumns);
        }
        if (baseColumns != null) {
            allColumns.addAll(baseColumns);
        }
        if (extraColumns != null) {
            allColumns.addAll(extraColumns);
        }
        incrementVersion();
    }

    /**
     * Every default column must be a WebAppColumn, or the cast throws. Example: defaults [Symbol,
     * Last, Time, Change], where Symbol is an instrument column and Time a trade-time column, give
     * partitioned [Symbol, Time], defaults [Last, Change], and visible [Symbol, Time, Last,
     * Change] followed by the extra columns.
     */
    private void rebuildVisible() {
        visibleColumns = new ArrayList<TableColumn<RowType> > ();
        partitionedColumns  = new ArrayList<TableColumn<RowType> > ();
        tailColumns = new ArrayList<TableColumn<RowType> > ();
        if (!LogUtils.isEmptyList(defaultColumns)) {// move instrument/trade time columns to the beginning of the visible columns
            for (TableColumn<RowType> column : defaultColumns) {
                WebAppColumn webAppColumn = (WebAppColumn)column;
                if (webAppColumn.isInstrumentColumn() || webAppColumn.isTradeTimeColumn()) {
                    partitionedColumns.add(column);
                }
            }
            // removeAll goes by equals, so any default column equal to a moved one is dropped too.
            defaultColumns.removeAll(partitionedColumns);
            visibleColumns.addAll(partitionedColumns);
            visibleColumns.addAll(defaultColumns);
        }
        if (!LogUtils.isEmptyList(extraColumns)) {
            tailColumns.addAll(extraColumns);
            if (!LogUtils.isEmptyList(tailColumns)) {
                visibleColumns.addAll(tailColumns);
            }
        }
        incrementVersion();
    }

    /**
     * Only the seven listed type ids can be partitioned, and only while the read-only state
     * enables partitioning.
     */
    public boolean isPartitioned() {
        if (TradingControl.getInstance().getReadOnlyState().isPartitionEnabled()) {
            final String typeId = type.getId();
            return (LogUtils.equalsValue("ORDERS", typeId) ||
                    LogUtils.equalsValue("TRADES", typeId) ||
                    LogUtils.equalsValue("WATCHLIST", typeId) ||
                    LogUtils.equalsValue("PORTFOLIO", typeId) ||
                    LogUtils.equalsValue("PARTITIONED_PORTFOLIO", typeId) ||
                    LogUtils.equalsValue("OPTION_EXERCISE", typeId) ||
                    LogUtils.equalsValue("OPTION_CHAIN", typeId));
        } else {
            return false;
        }
    }

    /**
     * The search ignores extra and tail columns; the first match wins, and null means no match.
     * Partitioned mode compares custom labels, while the classic mode compares keys.
     */
    public TableColumn<RowType> findColumn(String customId) {
        if (isPartitioned()) {
            if (!LogUtils.isEmptyList(partitionedColumns)) {
                for (TableColumn<RowType> column : partitionedColumns) {
                    if (LogUtils.equalsValue(column.getCustomLabel(), customId)) {
                        return column;
                    }
                }
            }
            if (!LogUtils.isEmptyList(defaultColumns)) {
                for (TableColumn<RowType> column : defaultColumns) {
                    if (LogUtils.equalsValue(column.getCustomLabel(), customId)) {
                        return column;
                    }
                }
            }
        } else {
            if (fixedColumns != null) {
                for (TableColumn<RowType> column : fixedColumns) {
                    if (LogUtils.equalsValue(column.getKey(), customId)) {
                        return column;
                    }
                }
            }
            if (baseColumns != null) {
                for (TableColumn<RowType> column : baseColumns) {
                    if (LogUtils.equalsValue(column.getKey(), customId)) {
                        return column;
                    }
                }

            }
        }
        return null;
    }

    /**
     * A null array gives null, not an empty list.
     */
    public static List<TableColumn<?>> toList(TableColumn<?>[] baseColumns) {
        final ArrayList<TableColumn<?>> result;
        if (baseColumns == null) {
            result = null;
        } else {
            result = new ArrayList<TableColumn<?>>(baseColumns.length);
            Collections.addAll(result, baseColumns);
        }
        return result;
    }

    /**
     * Collects ids in column order and keeps duplicates, dropping Integer.MAX_VALUE placeholders.
     * Each id is unboxed for the comparison, so entries must be non-null. Example: columns giving
     * {LAST, MAX_VALUE} and {LOW} yield [LAST, LOW].
     */
    @SuppressWarnings("rawtypes")
    public List<Integer> getBondColumnIds() {
        final List<Integer> result = new ArrayList<Integer>();
        for (TableColumn<RowType> c : getVisibleColumns()) {
            if (c instanceof ColumnIdsProvider) {
                for (Integer id : ((ColumnIdsProvider) c).getColumnIds()) {
                    if (id != Integer.MAX_VALUE) {
                        result.add(id);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Does the same walk as getBondColumnIds, but reads the secondary ids of WebAppColumn columns
     * only.
     */
    public List<Integer> getPartitionColumnIds() {
        final List<Integer> result = new ArrayList<Integer>();
        for (TableColumn<RowType> c : getVisibleColumns()) {
            if (c instanceof WebAppColumn) {
                for (Integer id : ((WebAppColumn) c).getSecondaryColumnIds()) {
                    if (id != Integer.MAX_VALUE) {
                        result.add(id);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Removes at most one matching column from each list. Each loop breaks right after remove,
     * which keeps the for-each iterator from throwing ConcurrentModificationException. Nothing is
     * rebuilt here; resetToDefaults rebuilds afterwards.
     */
    private void removeColumn(String customLabel) {
        if (fixedColumns != null) {
            for (TableColumn<RowType> column : fixedColumns) {
                if (LogUtils.equalsValue(column.getKey(), customLabel)) {
                    fixedColumns.remove(column);
                    break;
                }
            }
        }
        if (baseColumns != null) {
            for (TableColumn<RowType> column : baseColumns) {
                if (LogUtils.equalsValue(column.getKey(), customLabel)) {
                    baseColumns.remove(column);
                    break;
                }
            }
        }
        if (extraColumns != null) {
            for (TableColumn<RowType> column : extraColumns) {
                if (LogUtils.equalsValue(column.getKey(), customLabel)) {
                    extraColumns.remove(column);
                    break;
                }
            }
        }
        // default columns are web app columns, named by the descriptor's id for the legacy key
        final ColumnsDescriptor columnsDescriptor = ColumnsDescriptor.getInstance();
        // Without a descriptor, or without a mapped id, the default columns are left as they are.
        final String webAppId = columnsDescriptor != null ? columnsDescriptor.getLegacyKey(customLabel) : null;
        for (TableColumn<RowType> column : defaultColumns) {
            if (webAppId != null && LogUtils.equalsValue(column.getCustomLabel(), webAppId)) {
                defaultColumns.remove(column);
                break;
            }
        }
    }

    @Override
    public String toString() {
        return "Layout[id=" + id + "; type=" + type.getId() + "; version=" + version + "; allColumns[size=" + allColumns.size() + "]=" + allColumns + "]";
    }

    public void incrementVersion()  {
        version++;
    }

    /**
     * Field ids the visible columns need, without the Integer.MAX_VALUE placeholders.
     */
    public List<Integer> getColumnIds() {
        return getBondColumnIds();
    }

    public List<Integer> columnIds() {
        return getColumnIds();
    }

    /**
     * Rebuilds the column list and marks the layout changed, so rows bound to it are bound again
     * and drop what they kept from the old version.
     */
    public void clearCache() {
        rebuildAll();
    }

    /**
     * Like clearCache, only allColumns is rebuilt; the partitioned lists keep their contents.
     */
    public void reset() {
        clearCache();
    }
}
