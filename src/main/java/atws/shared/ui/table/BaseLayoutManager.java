/*
 * Keeps a process-wide cache of column layouts, keyed first by layout type id and then by layout
 * id, and converts it to and from one property string. Lookups fill the cache lazily from
 * LayoutType, loadLayouts replaces the whole cache from a stored string, and serialize writes it
 * back in the same field order. A concrete subclass must be registered with setInstance first,
 * because loadLayouts and the shortcuts that go through findLayout use the instance without a null
 * check. Base-section ids map to built-in columns, and the second section holds descriptor-based
 * web-app columns.
 */
package atws.shared.ui.table;

import android.util.Pair;

import atws.shared.columns.WebAppColumn;
import app.columns.ColumnsDescriptor;
import com.connection.util.FieldTokenizer;
import messages.Strings;
import pricing.TradingControl;
import properties.PropertyMap;
import app.LogUtils;
import app.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base singleton class to manage list layouts.
 * Manages different layout types, clean up and store layouts.
 */
public abstract class BaseLayoutManager {

    /**
     * Set by setInstance and null until then.
     */
    private static BaseLayoutManager instance;

    public static BaseLayoutManager getInstance() {
        return instance;
    }

    /**
     * Replaces the registered instance without clearing the previous instance's cache.
     */
    public static void setInstance(BaseLayoutManager instance) {
        BaseLayoutManager.instance = instance;
    }

    /**
     * The separators are runs of PropertyMap.defaultSeparator of growing length: two for columns,
     * three between fields and four between layouts. Sections use Strings.SECTION_SEPARATOR
     * instead.
     */
    private static final String columnSeparator;
    private static final String fieldSeparator;
    private static final String layoutSeparator;
    private static final String sectionSeparator;

    //id of layout type to list of layouts of that type
    private Map<String, Map<String, ColumnLayout>> layoutsByType = new HashMap<String, Map<String, ColumnLayout>>();

    static {
        columnSeparator = StringUtils.concat(PropertyMap.defaultSeparator, PropertyMap.defaultSeparator);
        fieldSeparator = StringUtils.concat(columnSeparator, PropertyMap.defaultSeparator);
        layoutSeparator = StringUtils.concat(fieldSeparator, PropertyMap.defaultSeparator);
        sectionSeparator = Strings.SECTION_SEPARATOR;
    }

    /**
     * Returns the cached layout of the given type and name; if absent, it is created by the layout type and cached.
     *
     * @param layoutType   for search of layout
     * @param fallbackName for search of layout
     * @return the layout, or null if the layout type is not supported or gives no layout.
     */
    public ColumnLayout findLayout(String layoutType, String fallbackName) {
        // getLayouts creates the inner map on demand, so asking for an unsupported type still
        // leaves an empty map for that type in the cache.
        Map<String, ColumnLayout> layouts = getLayouts(layoutType);
        ColumnLayout layout = layouts.get(fallbackName);

        if (layout == null) {
            LayoutType ltype = LayoutType.forId(layoutType);

            layout = ltype != null ? ltype.findLayout(fallbackName) : null;

            // Only a found layout is cached, so a miss is retried against LayoutType on the next
            // call.
            if (layout != null) {
                layouts.put(fallbackName, layout);
            }
        }

        return layout;
    }

    /**
     * The layout of the type with the given id (see findLayout).
     */
    public ColumnLayout getLayout(String layoutType, String layoutId) {
        return findLayout(layoutType, layoutId);
    }

    /**
     * Lazily creates and stores the per-type map, so callers can put into the result directly.
     */
    protected Map<String, ColumnLayout> getLayouts(String type) {
        Map<String, ColumnLayout> layoutMap = layoutsByType.get(type);
        if (layoutMap == null) {
            layoutMap = new HashMap<String, ColumnLayout>();
            layoutsByType.put(type, layoutMap);
        }
        return layoutMap;
    }

    /**
     * Returns layout name that is guaranteed to not exist in layout cache
     */
    public String uniqueLayoutId(LayoutType layoutType, String layoutName) {
        // Suffixes count up from 1 and always attach to the original name. For example, if Main
        // and Main(1) are cached the result is Main(2), and a name that is free comes back
        // unchanged.
        Map<String, ColumnLayout> layoutsMap = getLayouts(layoutType.getId());

        String uniqueName = layoutName;
        int counter = 1;

        while (layoutsMap.containsKey(uniqueName)) {
            uniqueName = layoutName + "(" + counter + ")";
            counter++;
        }

        return uniqueName;
    }

    /**
     * Does nothing when no instance has been set.
     */
    public static void clearCache() {
        if (instance != null) {
            instance.clearLayouts();
        }
    }

    private void clearLayouts() {
        layoutsByType.clear();
    }

    /**
     * Load layouts from string property.
     * Tokenizes the string, creates layouts and puts them into layouts map
     */
    public static void loadLayouts(String layoutsString) {
        // A string that isEmptyText accepts leaves the cache untouched. Any other string replaces
        // the whole cache.
        if (!LogUtils.isEmptyText(layoutsString)) {
            instance.parseLayouts(layoutsString);
        }
    }

    private void parseLayouts(String layoutsString) {
        // Clearing first means that layouts missing from the string are dropped. If parseLayout
        // throws, the exception leaves this method with only the layouts parsed before it in the
        // cache.
        layoutsByType.clear();
        FieldTokenizer layoutsTokenizer = new FieldTokenizer(layoutsString, layoutSeparator);
        while (layoutsTokenizer.hasMoreTokens()) {
            String layoutBody = layoutsTokenizer.nextToken();

            ColumnLayout layout = parseLayout(layoutBody);
            if (layout != null) {
                // Each layout is filed under its own type's id. A later layout with the same type
                // and id replaces the earlier one, and both are logged.
                ColumnLayout prevSameName = getLayouts(layout.getType().getId()).put(layout.getId(), layout);
                if (prevSameName != null) {
                    LogUtils.logVerbose("   Layout was replaced in global map=" + layout);
                    LogUtils.logVerbose("    prev Layout: " + prevSameName);
                }
            }
        }
    }

    private ColumnLayout parseLayout(String layoutString) {
        FieldTokenizer layoutTokenizer = new FieldTokenizer(layoutString, fieldSeparator);

        // The fields are read in the order layout id, type id, column definition, which is the
        // order appendLayout writes them.
        String layoutId = layoutTokenizer.nextToken();
        String layoutTypeId = layoutTokenizer.nextToken();
        String columnsString = layoutTokenizer.nextToken();

        ColumnLayout layout;
        try {
            LayoutType layoutType = LayoutType.forId(layoutTypeId);
            Pair<List<TableColumn>, List<TableColumn>> readColumns = parseColumns(columnsString, layoutType);

            List<TableColumn> baseColumns = readColumns.first;
            List<TableColumn> optionalColumns = readColumns.second;

            // An unknown type id gives a null layout, which is logged here and skipped by
            // parseLayouts.
            if (layoutType != null) {
                // The layout object comes from the layout type for this id, and its base and
                // default columns are then overwritten with the parsed ones.
                layout = layoutType.findLayout(layoutId);
                layout.setBaseColumns(baseColumns);
                //migrate the layout only if needed
                if (TradingControl.getInstance().getReadOnlyState().isWebAppColumnsEnabled() &&
                        LogUtils.isEmptyCollection(optionalColumns) && layout.isPartitioned()) {
                    // Migration runs only when web-app columns are enabled, the stored string had
                    // no web-app section, and the layout is partitioned. In that case the base
                    // columns plus any fixed columns are converted to web-app columns.
                    final List<TableColumn> filterede = new ArrayList<>(baseColumns);
                    if (!LogUtils.isEmptyCollection(layout.getFixedColumns())) {
                        filterede.addAll(layout.getFixedColumns());
                    }
                    optionalColumns = (List<TableColumn>) migrateLegacyColumns(filterede, layoutType);
                    LogUtils.logValue(String.format("BaseLayoutManager.readLayout-WebAppColumnsChooser: migrated %s to %s", filterede, optionalColumns), true);
                }
                layout.setDefaultColumns(optionalColumns);
            } else {
                layout = null;
                LogUtils.logFailure("not supported layout type '" + layoutTypeId + "'");
            }
        } catch (RuntimeException e) {
            // Logs the raw tokens for diagnosis and rethrows, so callers see the original failure.
            LogUtils.logError("error readColumns: layoutId='" + layoutId + "'; " +
                    "layoutType='" + layoutTypeId + "'; " +
                    "columnsStr='" + columnsString+"'", e);
            throw e;
        }
        return layout;
    }

    /**
     * Builds one WebAppColumn for each input column whose key has a non-empty legacy mapping in
     * the descriptor, keeping the input order. Columns without a mapping are logged and dropped,
     * and without a descriptor the result is an empty list.
     */
    public static List<? extends TableColumn> migrateLegacyColumns(final List<? extends TableColumn> columns, final LayoutType layoutType) {
        final List<WebAppColumn> webAppColumns = new ArrayList<>();
        final ColumnsDescriptor columnDescriptor = ColumnsDescriptor.getInstance();
        if (columnDescriptor != null) {
            for (final TableColumn column : columns) {
                final String newId = columnDescriptor.getLegacyKey(column.getKey());
                if (LogUtils.isNotEmptyText(newId)) {
                    webAppColumns.add(new WebAppColumn(newId, layoutType));
                } else {
                    LogUtils.logFailure(String.format("WebAppColumnsChooser-BaseLayoutManager.migrateLegacyColumns failed to restore legacy column \"%s\" with id=%s",
                            column.getClass().getName(), column.getKey()));
                }
            }
        } else {
            LogUtils.logFailure("WebAppColumnsChooser-BaseLayoutManager.migrateLegacyColumns failed since Column descriptor file is undefined.");
        }
        return webAppColumns;
    }

    private Pair<List<TableColumn>, List<TableColumn>> parseColumns(String fullColumnsDefinition, LayoutType layoutType) {
        List<TableColumn> baseColumns = new ArrayList<TableColumn>();
        List<TableColumn> relatedColumns = new ArrayList<TableColumn>();

        FieldTokenizer columnsTokenizer = null;
        if (LogUtils.isNotEmptyText(fullColumnsDefinition)) {

            // The definition has up to two sections: base column ids first, then web-app
            // descriptor ids. A section written as - stands for an empty list.
            FieldTokenizer sectionsTokenizer = new FieldTokenizer(fullColumnsDefinition, sectionSeparator);

            String baseColumnsString = null;
            if (sectionsTokenizer.hasMoreTokens()) {
                baseColumnsString = sectionsTokenizer.nextToken();
            }

            String webAppColumnsString = null;
            if (sectionsTokenizer.hasMoreTokens()) {
                webAppColumnsString = sectionsTokenizer.nextToken();
            }

            //base columns
            if (!LogUtils.areEqual("-", baseColumnsString)) {
                // A base section of - creates no tokenizer, so the base list stays empty.
                columnsTokenizer = new FieldTokenizer(baseColumnsString, columnSeparator);
            }

            if (columnsTokenizer != null) {
                // parse tokens to columns
                while (columnsTokenizer.hasMoreTokens()) {
                    String columnId = columnsTokenizer.nextToken();

                    // Unknown ids are logged and skipped, so a stored layout keeps whichever of
                    // its columns still resolve.
                    TableColumn column = getColumnById(columnId);
                    if (column != null) {
                        baseColumns.add(column);
                    } else {
                        LogUtils.logFailure(String.format("Failed to restore column with id='%s'", columnId));
                    }
                }
            }

            //web app columns
            if (LogUtils.isNotEmptyText(webAppColumnsString) && !LogUtils.areEqual("-", webAppColumnsString)) {
                // The web-app section is read only when it is present, non-empty and not -, and
                // each id must exist in the descriptor.
                columnsTokenizer = new FieldTokenizer(webAppColumnsString, columnSeparator);
                // parse tokens to columns
                while (columnsTokenizer.hasMoreTokens()) {
                    String columnId = columnsTokenizer.nextToken();
                    TableColumn column = createWebAppColumn(columnId, layoutType);
                    if (column != null) {
                        relatedColumns.add(column);
                    } else {
                        LogUtils.logFailure(String.format("Failed to restore column with Web-App Descriptor ID='%s'", columnId));
                    }
                }
            }
        }
        // Both lists are empty, never null, when the definition is empty or both sections are -.
        return new Pair<List<TableColumn>, List<TableColumn>>(baseColumns, relatedColumns);
    }

    /**
     * Returns null for an empty id, for a missing descriptor, or for an id absent from the
     * descriptor's column map. The last two cases are logged.
     */
    private TableColumn createWebAppColumn(final String columnId, final LayoutType layoutType) {
        WebAppColumn column = null;
        if (LogUtils.isNotEmptyText(columnId)) {
            final ColumnsDescriptor columnDescriptor = ColumnsDescriptor.getInstance();
            final Map<String, ColumnsDescriptor.ColumnDescriptor> fields = columnDescriptor != null
                    ? columnDescriptor.getColumns()
                    : null;
            if (!LogUtils.isEmptyMap(fields) && fields.containsKey(columnId)) {
                column = new WebAppColumn<>(columnId, layoutType);
            } else {
                LogUtils.logFailure(String.format("BaseLayoutManager.createColumn: failed to create column with id %s since no ID found in descriptor file", columnId));
            }
        }
        return column;
    }

    /**
     * Maps a stored column key to a new column from that class's saveIndex factory. An
     * unrecognised key is logged and gives null. The key must not be null, since equals is called
     * on it.
     */
    protected TableColumn getColumnById(final String columnId) {
        TableColumn column = null;
        if (columnId.equals("q.lst")) {
            column = LastColumn.saveIndex();
        } else if (columnId.equals("q.lst.sz")) {
            column = LastSizeColumn.saveIndex();
        } else if (columnId.equals("q.ch")) {
            column = ChangePriceColumn.saveIndex();
        } else if (columnId.equals("q.ch.pct")) {
            column = ChangePercentColumn.saveIndex();
        } else if (columnId.equals("q.time.val.pct")) {
            column = WatchlistLastTradeColumn.saveIndex();
        } else if (columnId.equals("q.volume")) {
            column = WatchlistStatusColumn.saveIndex();
        } else if (columnId.equals("q.bid")) {
            column = BidColumn.saveIndex();
        } else if (columnId.equals("q.ask")) {
            column = AskColumn.saveIndex();
        } else if (columnId.equals("q.open")) {
            column = OpenColumn.saveIndex();
        } else if (columnId.equals("q.close")) {
            column = CloseColumn.saveIndex();
        } else if (columnId.equals("q.high")) {
            column = HighColumn.saveIndex();
        } else if (columnId.equals("q.low")) {
            column = LowColumn.saveIndex();
        } else if (columnId.equals("q.ask.sz")) {
            column = BidSizeColumn.saveIndex();
        } else if (columnId.equals("q.bid.sz")) {
            column = WatchlistVolumeSeries.saveIndex();
        } else if (columnId.equals("q.avg.price")) {
            column = AvgPriceColumn.saveIndex();
        } else if (columnId.equals("q.avg.vol")) {
            column = WatchlistIndexColumn.saveIndex();
        } else if (columnId.equals("q.rlz.pnl")) {
            column = RealizedPnlColumn.saveIndex();
        } else if (columnId.equals("q.dvdnd.yld")) {
            column = DividendYieldColumn.saveIndex();
        } else if (columnId.equals("q.dvdnd.date")) {
            column = DividendDateColumn.saveIndex();
        } else if (columnId.equals("q.dvdnd.amt")) {
            column = DividendAmountColumn.saveIndex();
        } else if (columnId.equals("q.bid.nbbo.ec")) {
            column = BidNbboExchangeColumn.saveIndex();
        } else if (columnId.equals("q.ask.nbbo.ec")) {
            column = AskNbboColumn.saveIndex();
        } else if (columnId.equals("q.lst.nbbo.ec")) {
            column = LastNbboExchangeColumn.saveIndex();
        } else if (columnId.equals("q.in.the.money")) {
            column = InTheMoneyColumn.saveIndex();
        } else if (columnId.equals("q.urlzd.pnl.perc")) {
            column = WatchlistOptionColumn.saveIndex();
        } else if (columnId.equals("q.cldr.days")) {
            column = CalendarDaysColumn.saveIndex();
        } else {
            LogUtils.logFailure("no column found for columnId='" + columnId + "'");
        }
        return column;
    }

    /**
     * Serializes all cached layouts to a string.
     */
    public String serialize() {
        // Layouts are joined by the layout separator, with none before the first. The order
        // follows HashMap iteration and is not defined.
        StringBuilder buf = new StringBuilder();

        for (Map<String, ColumnLayout> layouts : layoutsByType.values()) {
            for (ColumnLayout ll : layouts.values()) {

                if (buf.length() > 0) {
                    buf.append(layoutSeparator);
                }

                appendLayout(buf, ll);
            }
        }
        return buf.toString();
    }


    private static void appendLayout(StringBuilder buf, ColumnLayout layout) {
        // Writes the id, the type id and the columns, separated by the field separator, in the
        // order parseLayout reads them back.
        buf.append(layout.getId());
        buf.append(fieldSeparator);
        buf.append(layout.getType().getId());
        buf.append(fieldSeparator);
        appendColumns(buf, layout);
    }

    private static void appendColumns(StringBuilder buf, ColumnLayout layout) {
        // Base columns are written by key, then the section separator, then default columns
        // followed by related columns by custom label. An empty side becomes -. For example, two
        // base columns and nothing available give key1, column separator, key2, section separator,
        // -.
        List<TableColumn> selectedColumns = layout.getBaseColumns();
        List<TableColumn> availableColumns = new ArrayList<TableColumn>(layout.getDefaultColumns());
        availableColumns.addAll(layout.getRelatedColumns());
        int availableCount = availableColumns.size();

        if (LogUtils.isEmptyCollection(selectedColumns)) {
            buf.append("-");
        } else {
            int selectedCount = selectedColumns.size();
            for (int i = 0; i < selectedCount; i++) {
                if (i > 0) {
                    buf.append(columnSeparator);
                }
                buf.append(selectedColumns.get(i).getKey());
            }
        }
        buf.append(sectionSeparator);

        if (LogUtils.isEmptyCollection(availableColumns)) {
            buf.append("-");
        } else {
            for (int i = 0; i < availableCount; i++) {
                if (i > 0) {
                    buf.append(columnSeparator);
                }
                buf.append(availableColumns.get(i).getCustomLabel());
            }
        }
    }

    /*
     * Shortcut methods
     */
    public static ColumnLayout getTradesLayout() {
        // The trades layout uses type and name TRADES. Most other shortcuts pass the type id as
        // the layout name through getDefaultLayout.
        return getInstance().findLayout("TRADES", "TRADES");
    }

    public static ColumnLayout getOrdersLayout() {
        return getDefaultLayout("ORDERS");
    }

    public static ColumnLayout getPortfolioLayout() {
        return getDefaultLayout("PORTFOLIO");
    }

    public static ColumnLayout getPartitionedPortfolioLayout() {
        return getDefaultLayout("PARTITIONED_PORTFOLIO");
    }

    /**
     * The cash-row layout always has type CASH_ROW; only its name changes with partitioning.
     */
    public static ColumnLayout getCashRowLayout(boolean isPartitioned) {
        String columnType = "PORTFOLIO_CASH_ROW";
        if (isPartitioned) {
            columnType = "PARTITIONED_PORTFOLIO_CASH_ROW";
        }
        return getInstance().findLayout("CASH_ROW", columnType);
    }

    public static ColumnLayout getOptionChainLayout() {
        return getDefaultLayout("OPTION_CHAIN");
    }

    public static ColumnLayout getOptionExerciseLayout() {
        return getDefaultLayout("OPTION_EXERCISE");
    }

    public static ColumnLayout getRelatedPositionsLayout() {
        // Goes straight to LayoutType, so this layout is neither read from the cache nor added to
        // it.
        return LayoutType.forId("RELATED_POSITIONS").findLayout("RELATED_POSITIONS");
    }

    private static ColumnLayout getDefaultLayout(String layoutType) {
        return getInstance().findLayout(layoutType, layoutType);
    }

}
