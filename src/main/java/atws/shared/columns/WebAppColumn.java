/*
 * Table column built from a server column descriptor found by id. The constructor picks the cell
 * and header layouts for the layout/id pair, the gravity, the width weight, the header text and a
 * comparator taken from the descriptor's sort options. When bound, the header shrinks to the first
 * short name that fits. Cell values come from LabelFormatter rows through FIX tags and become
 * numbers for numeric sort types. Columns with several sorting fields cycle through them, with the
 * index choosing the header colour; equality depends only on the id.
 */
package atws.shared.columns;

import android.text.TextPaint;
import android.view.View;
import android.widget.TextView;

import app.LogUtils;
import app.NumberUtils;
import app.columns.ColumnOption;
import app.columns.ColumnsDescriptor;
import app.rows.Row;
import atws.shared.AppResources;
import atws.shared.app2.LabelFormatter;
import atws.shared.lang.ResourceLookup;
import atws.shared.persistent.AppPreferences;
import atws.shared.ui.table.CellHolder;
import atws.shared.ui.table.LayoutType;
import atws.shared.ui.table.SelectionController;
import atws.shared.ui.table.TableColumn;
import atws.shared.ui.table.ColumnIdsProvider;
import atws.shared.ui.table.sorting.ValueComparator;
import marketdata.ColumnIds;
import messages.core.FixTags;
import pricing.CachedRecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WebAppColumn<RowType extends Row> extends TableColumn implements SelectionController, ColumnIdsProvider {

    private static final int sortGreenColor = ResourceLookup.getColor(AppResources.Colors.webapp_column_sort_green);
    private static final int sortOrangeColor = ResourceLookup.getColor(AppResources.Colors.webapp_column_sort_orange);
    /**
     * Colours are indexed by _sortIndex. Ascending gives blue for index 0, green for 1 and orange
     * after that; descending gives red for 0, orange for 1 and green after that.
     */
    private static final int[] sortBlueColors = { ResourceLookup.getColor(AppResources.Colors.webapp_column_sort_blue), sortGreenColor };
    private static final int[] sortRedColors = { ResourceLookup.getColor(AppResources.Colors.webapp_column_sort_red), sortOrangeColor };

    /**
     * Filled by the ColumnType constructors, so it must exist before the static block below
     * triggers enum initialisation.
     */
    private static final Map<String, ColumnType> columnTypesByKey = new HashMap<String, ColumnType>();

    private final String _id;
    /**
     * -1 means unsorted; otherwise this is an index into the descriptor's sorting fields.
     */
    private int _sortIndex = -1;
    private final ColumnsDescriptor.ColumnDescriptor _column;
    private final LayoutType _layoutInfo;
    /**
     * Set only by initSortType, and stays null when the layout is not sortable or no option
     * matched; getCellValue then leaves values as strings.
     */
    private ColumnOption.OptionType _sortType;
    /**
     * When true, fix values get the row tag appended, and sort lookups record their values into
     * the row tag.
     */
    public static boolean _debugMode = false;
    /**
     * A header label is kept only if the available width divided by its measured width reaches
     * this ratio; 1.0 means it must fit completely.
     */
    private static float _minFitRatio = 1.0f;

    static {
        // loads the enum so that its constants register themselves in columnTypesByKey
        ColumnType.values();
    }

    public WebAppColumn(String id, LayoutType layoutInfo) {
        // Starts with the normal weight and an empty header item; both are replaced below once the
        // id is found in the descriptor.
        super(ResourceLookup.getInteger(AppResources.ColumnDimens.web_app_column_normal_weight), 5, AppResources.ViewIds.COLUMN_0, new String[] { "" });

        applyTextDefaults(this);

        _id = id;
        _layoutInfo = layoutInfo;

        ColumnsDescriptor columnsDescriptor = ColumnsDescriptor.getInstance();
        // With no descriptor instance at all, _column stays null and the constructor returns
        // early as for an unknown id.
        _column = columnsDescriptor != null ? columnsDescriptor.getColumns().get(id) : null;

        // For an unknown id the column keeps the defaults set by super, applies no layouts and
        // leaves _sortType null; getColumnIds and getSecondaryColumnIds then return empty arrays.
        if (_column == null) {
            LogUtils.logFailure("WebAppColumn: unknown column ID=" + id);
            return;
        }

        applyColumnType();

        int valueColumn = _column.getAlignment();
        // The descriptor's alignment, when set, overrides the gravity; the view id chosen by
        // applyColumnType stays as it is.
        if (!LogUtils.isUnset(valueColumn)) {
            setGravity(valueColumn);
        }

        int weight = computeWeight();

        setCellStyle(weight);
        setItems(new String[] { _column.getDisplayName() });

        // Option exercise and option chain tables get no comparator at all, so those columns
        // cannot be sorted locally.
        if (isSortableLayout(layoutInfo)) {
            initSortType();
        } else {
            setSortOption((ValueComparator) null);
        }
    }

    @Override
    public String getCustomLabel() {
        return _id;
    }

    public ColumnsDescriptor.ColumnDescriptor getColumn() {
        return _column;
    }

    private String getLayoutName() {
        return _layoutInfo != null ? _layoutInfo.getId() : null;
    }

    /**
     * Inside these two layouts, initSortType and getServerSortField accept server sorting only.
     */
    private boolean isPortfolioLayout() {
        String layout = getLayoutName();
        return LogUtils.equalsIgnoreEmpty(layout, "PORTFOLIO") || LogUtils.equalsIgnoreEmpty(layout, "PARTITIONED_PORTFOLIO");
    }

    @Override
    public String getColumnName() {
        return _id;
    }

    @Override
    public String getSortKey() {
        return _id;
    }

    /**
     * These id checks read the descriptor's id rather than _id, and return false when the
     * descriptor is missing.
     */
    public boolean isInstrumentColumn() {
        String id = getColumn() != null ? getColumn().getId() : null;
        return LogUtils.equalsValue(id, "INSTRUMENT") || LogUtils.equalsValue(id, "INSTRUMENT_T");
    }

    public boolean isBidPriceSize() {
        String id = getColumn() != null ? getColumn().getId() : null;
        return LogUtils.equalsValue(id, "BID_PRICE_SIZE");
    }

    public boolean isAskPriceSize() {
        String id = getColumn() != null ? getColumn().getId() : null;
        return LogUtils.equalsValue(id, "ASK_PRICE_SIZE");
    }

    public boolean isTradeTimeColumn() {
        String id = getColumn() != null ? getColumn().getId() : null;
        return LogUtils.equalsValue(id, "TRADE_TIME");
    }

    public boolean isDailyPnl() {
        String id = getColumn() != null ? getColumn().getId() : null;
        return LogUtils.equalsValue(id, "DAILY_PL");
    }

    public boolean isActionColumn() {
        String id = getColumn() != null ? getColumn().getId() : null;
        return LogUtils.equalsValue(id, "ACTION") || LogUtils.equalsValue(id, "ACTION_T");
    }

    private boolean isSortableLayout(LayoutType layoutInfo) {
        String id = layoutInfo.getId();
        return !LogUtils.equalsIgnoreEmpty(id, "OPTION_EXERCISE") && !LogUtils.equalsIgnoreEmpty(id, "OPTION_CHAIN");
    }

    /**
     * Options are tried in order and the first usable one wins. In portfolio layouts only
     * SERVER_SORTING is taken, and any other option is logged and skipped. Elsewhere, lexical and
     * date sorts use the string comparator and the four numeric types use the double comparator.
     * For example, [SORT_LEX, SERVER_SORTING] in PORTFOLIO logs SORT_LEX and picks SERVER_SORTING.
     * If nothing matches, the comparator from super stays and _sortType stays null.
     */
    private void initSortType() {
        List<ColumnOption> options = _column.getSortOptions();
        boolean isPortfolio = isPortfolioLayout();
        for (ColumnOption option : options) {
            ColumnOption.OptionType type = option.getType();
            if (type == ColumnOption.OptionType.SERVER_SORTING && isPortfolio) {
                setSortOption(ValueComparator.stringComparator);
                _sortType = type;
                break;
            } else if (isPortfolio) {
                if (LogUtils.isRecording()) {
                    LogUtils.logMessage(String.format("WebAppColumn ignoring sort \"%s\" for layout \"%s\"", option, getLayoutName()));
                }
            } else if (type == ColumnOption.OptionType.SORT_LEX || type == ColumnOption.OptionType.SORT_DATE) {
                setSortOption(ValueComparator.stringComparator);
                _sortType = type;
                break;
            } else if (type == ColumnOption.OptionType.SORT_DOUBLE || type == ColumnOption.OptionType.SORT_VOLUME ||
                    type == ColumnOption.OptionType.SORT_PRICE_CAST || type == ColumnOption.OptionType.SORT_PCT) {
                setSortOption(ValueComparator.doubleComparator);
                _sortType = type;
                break;
            }
        }
    }

    @Override
    public void bindView(TextView view) {
        if (isDailyPnl()) {
            // The suffix is added only when open positions are not included in the daily P&L, and
            // getColumnIds follows the same preference.
            setItems(new String[] { AppPreferences.instance.isPnlIncludeOpenPosition() ? ResourceLookup.getString(AppResources.Strings.DAILY_P_L_HEADER)
                    : ResourceLookup.getString(AppResources.Strings.DAILY_P_L_HEADER) + ResourceLookup.getString(AppResources.Strings.DAILY_PNL_SUFFIX)
            });
            super.bindView(view);
            // Returns early so that short names never replace the Daily P&L header.
            return;
        }

        super.bindView(view);

        final List<String> shortNames = _column.getShortNames();
        if (view != null && !LogUtils.isEmpty(shortNames)) {
            String labelToDisplay = LogUtils.nullToEmpty(_column.getDisplayName()).toUpperCase();

            TextPaint paint = view.getPaint();
            float labelWidth = paint.measureText(labelToDisplay);
            int colWidth = view.getLayoutParams().width;
            // Passes the layout width through a MeasureSpec and keeps only its size bits before
            // the padding is subtracted.
            int specWidth = View.MeasureSpec.makeMeasureSpec(colWidth, View.MeasureSpec.EXACTLY);
            specWidth = View.MeasureSpec.getSize(specWidth);
            int textViewWidth = specWidth - view.getPaddingLeft() - view.getPaddingRight();
            // Uses float division. For example, 80 px of room and a 100 px label give 0.8, which
            // is below 1.0, so short names are tried in order and the first one measuring 80 px or
            // less is used. If none fits, the last non-empty short name is shown.
            if (textViewWidth / labelWidth < _minFitRatio) {
                for (int i = 0; i < shortNames.size(); i++) {
                    String shortName = shortNames.get(i);
                    if (!LogUtils.isEmpty(shortName)) {
                        labelToDisplay = shortName.toUpperCase();
                        labelWidth = paint.measureText(labelToDisplay);
                        if (textViewWidth / labelWidth >= _minFitRatio) {
                            break;
                        }
                    }
                }
            }

            // An empty label leaves the text set by super.bindView untouched.
            if (LogUtils.isNotEmpty(labelToDisplay)) {
                view.setText(labelToDisplay);
            }
        }
    }

    /**
     * Name under which the server sorting of this column is shown: the column's display name.
     */
    public String getSecondarySortField() {
        return _column.getDisplayName();
    }

    public String getSortDirection() {
        return getSecondarySortField();
    }

    /**
     * Returns the server key only in portfolio layouts where initSortType chose SERVER_SORTING;
     * otherwise it returns null.
     */
    public String getServerSortField() {
        boolean isPortfolio = isPortfolioLayout();
        return isPortfolio && LogUtils.equalsValue(ColumnOption.OptionType.SERVER_SORTING, _sortType) ? _column.getServerSortKey() : null;
    }

    /**
     * The weight is chosen in this order: an explicit WIDTH option, then this layout's legacy
     * weight for the column id, then NARROW, NORMAL or WIDE in that order, then normal. For
     * example, with no WIDTH option and a legacy map holding 3 for the id, the result is 3. A
     * missing map is only logged.
     */
    private int computeWeight() {
        Map<String, Integer> columnMap = ColumnWidths.getColumnWeights().get(getLayoutName());
        if (LogUtils.isEmpty(columnMap)) {
            LogUtils.logFailure("WebAppColumn.columnWeight: failed to find legacy columns map for ID=" + getLayoutName());
        }
        List<ColumnOption> options = _column.getOptions();
        Integer weight = parseWidth(options);

        if (weight == null) {
            if (!LogUtils.isEmpty(columnMap)) {
                weight = columnMap.get(_column.getId());
            }
        }

        if (weight == null) {
            if (ColumnOption.hasOption(options, ColumnOption.OptionType.NARROW)) {
                weight = ResourceLookup.getInteger(AppResources.ColumnDimens.web_app_column_narrow_weight);
            } else if (ColumnOption.hasOption(options, ColumnOption.OptionType.NORMAL)) {
                weight = ResourceLookup.getInteger(AppResources.ColumnDimens.web_app_column_normal_weight);
            } else if (ColumnOption.hasOption(options, ColumnOption.OptionType.WIDE)) {
                weight = ResourceLookup.getInteger(AppResources.ColumnDimens.web_app_column_wide_weight);
            } else {
                weight = ResourceLookup.getInteger(AppResources.ColumnDimens.web_app_column_normal_weight);
            }
        }
        return weight;
    }

    private Integer parseWidth(List<ColumnOption> options) {
        Integer weight = null;
        ColumnOption width = ColumnOption.findOption(options, ColumnOption.OptionType.WIDTH);
        if (width != null) {
            try {
                // A value that is not an integer is logged and gives null, so computeWeight moves
                // on to the next source.
                weight = Integer.valueOf(width.getValue());
            } catch (NumberFormatException e) {
                LogUtils.logFailure("Failed to parse WIDTH:" + width.getValue());
            }
        }
        return weight;
    }

    /**
     * An exact layout/id entry such as "WATCHLIST_INSTRUMENT" wins. Otherwise the zig-zag cell is
     * used when the column, or any of its fields, carries the ZIG_ZAG display rule, and DEFAULT is
     * used in all other cases.
     */
    private void applyColumnType() {
        String key = buildKey(getLayoutName(), _id);

        ColumnType type = columnTypesByKey.get(key);
        if (type != null) {
            type.applyTo(this);
        } else {
            ColumnType columnType = ColumnType.DEFAULT;
            if (_column.getDisplayRules().contains(ColumnsDescriptor.DisplayRule.ZIG_ZAG)) {
                columnType = ColumnType.FOR_ZIG_AG;
            } else {
                for (ColumnsDescriptor.FieldDescriptor field : _column.getFields()) {
                    if (field.getDisplayRules().contains(ColumnsDescriptor.DisplayRule.ZIG_ZAG)) {
                        columnType = ColumnType.FOR_ZIG_AG;
                        break;
                    }
                }
            }
            columnType.applyTo(this);
        }
    }

    /**
     * Only the first field is read; a column without fields gives null.
     */
    String getFixValue(Row aRow, Flag aFlag) {
        List<ColumnsDescriptor.FieldDescriptor> fields = _column.getFields();
        ColumnsDescriptor.FieldDescriptor field = fields.size() > 0 ? fields.get(0) : null;
        String result = null;
        if (field != null) {
            result = getFixValueAt(aRow, field.getFixTag(), aFlag);
        }
        return result;
    }


    /**
     * Only LabelFormatter rows give a value. A null row gives null silently, and rows of other
     * types are logged. In debug mode a null result is concatenated as the text "null" ahead of
     * the tag.
     */
    String getFixValueAt(Row aRow, int fixTag, Flag aFlag) {
        String result = null;
        if (aRow instanceof LabelFormatter) {
            LabelFormatter formatter = (LabelFormatter) aRow;
            result = formatter.getFixValue(fixTag, aFlag);

            if (_debugMode) {
                String mktDataValue = aRow.getTag();
                String prefix = result;
                result = prefix +
                        (LogUtils.isNotEmpty(mktDataValue) ? "[" + mktDataValue + "]" : "[null]");
            }
        } else if (aRow != null) {
            LogUtils.logFailure("WebAppColumn.obtainFixDataValue: wrong row's type" + aRow);
        }
        return result;
    }

    /**
     * Prefers the dedicated sort value and falls back to the display value when the sort value is
     * empty. If both are empty, the original sort value is returned, so a null stays null. In
     * debug mode the value is appended to the row tag after a semicolon, unless the tag already
     * ends with it.
     */
    private String getSortValueAt(Row aRow, int fixTag, Flag aFlag) {
        String result = null;
        if (aRow instanceof LabelFormatter) {
            LabelFormatter formatter = (LabelFormatter) aRow;
            String sortValue = formatter.getSortValue(fixTag, aFlag);
            result = sortValue;

            if (LogUtils.isEmpty(sortValue)) {
                result = formatter.getFixValue(fixTag, aFlag);
                if (LogUtils.isEmpty(result)) {
                    result = sortValue;
                }
            }

            if (_debugMode) {
                String strValue = result != null ? result : "null";

                String tag = aRow.getTag();
                if (tag != null) {
                    if (!tag.endsWith(strValue)) {
                        strValue = tag + ";" + strValue;
                    } else {
                        strValue = tag;
                    }
                }
                aRow.setTag(strValue);
            }
        } else if (aRow != null) {
            LogUtils.logFailure("WebAppColumn.obtainFixDataValueForSort: wrong row's type" + aRow);
        }
        return result;
    }

    String getDataValue(CachedRecord aRecord, int fixTag) {
        return aRecord != null ? aRecord.getValue(fixTag) : null;
    }

    /**
     * A single-field column always sorts on its first sorting field. A multi-field column sorts on
     * the field at _sortIndex and returns null while unsorted or when the index is out of range.
     * For the four numeric sort types the string is parsed with parseSuffixed, and any parsing
     * exception gives null instead of the string.
     */
    @Override
    public Object getCellValue(Row aRow) {
        Object valueForSorting = null;
        List<ColumnsDescriptor.FieldDescriptor> fields = _column.getSortingFields();

        String sortValue = null;
        if (!hasMultipleSorting()) {
            sortValue = fields.size() > 0 ? getSortValueAt(aRow, fields.get(0).getFixTag(), null) : null;
            valueForSorting = sortValue;
        } else {
            if (_sortIndex == -1) {
                return valueForSorting;
            } else if (_sortIndex >= fields.size()) {
                LogUtils.logFailure("WebAppColumn.getValueForSort: wrong sorting index=" + _sortIndex);
                return valueForSorting;
            }
            sortValue = getSortValueAt(aRow, fields.get(_sortIndex).getFixTag(), null);
            valueForSorting = sortValue;
        }

        boolean numberColumn = _sortType == ColumnOption.OptionType.SORT_DOUBLE || _sortType == ColumnOption.OptionType.SORT_PRICE_CAST
                || _sortType == ColumnOption.OptionType.SORT_VOLUME || _sortType == ColumnOption.OptionType.SORT_PCT;
        if (numberColumn) {
            valueForSorting = null;
            try {
                valueForSorting = NumberUtils.parseSuffixed(sortValue);
            } catch (Exception e) {
            }
        }
        return valueForSorting;
    }

    @Override
    public CellHolder createHolder(View aParent) {
        int valueColumn = getValueColumn();
        if (isInstrumentColumn()) {
            return new TableRowViewHolder(aParent, this);
        } else {
            ColumnsDescriptor.ColumnDescriptor column = getColumn();
            List<ColumnsDescriptor.FieldDescriptor> fields = column.getFields();
            for (ColumnsDescriptor.FieldDescriptor field : fields) {
                if (field.getFixTag() == FixTags.formattedPosition.tagId()) {
                    return new SpannableColumn(this, aParent, valueColumn, getCellStyle());
                }
            }
            return new CompositeCellView(this, aParent, valueColumn, getCellStyle());
        }
    }

    @Override
    public boolean hasMultipleSorting() {
        List<ColumnsDescriptor.FieldDescriptor> fields = _column.getSortingFields();
        return !LogUtils.isEmpty(fields) && fields.size() > 1;
    }

    /**
     * Cycles through the sorting fields. With two fields the index goes -1, 0, 1, and the next
     * call reaches 2, which resets it to -1.
     */
    @Override
    public void nextSortField() {
        _sortIndex++;

        if (_sortIndex >= _column.getSortingFields().size()) {
            resetSort();
        }

        LogUtils.logMessage("WebAppColumn.changeSortField:" + (isUnsorted() ? "NONE-sorting" : _column.getSortingFields().get(_sortIndex)));
    }

    @Override
    public void resetSort() {
        _sortIndex = -1;
        LogUtils.logMessage("WebAppColumn.resetSort");
    }

    /**
     * Returns 0 when no order is given or the column is unsorted; otherwise it picks from the
     * arrays described above.
     */
    @Override
    public int getSortColor(Boolean sortOrder) {
        int color = 0;
        if (sortOrder != null && !isUnsorted()) {
            if (sortOrder) {
                color = _sortIndex < sortBlueColors.length ? sortBlueColors[_sortIndex] : sortOrangeColor;
            } else {
                color = _sortIndex < sortRedColors.length ? sortRedColors[_sortIndex] : sortGreenColor;
            }
        }
        return color;
    }

    @Override
    public boolean isUnsorted() {
        return _sortIndex == -1;
    }

    /**
     * Each constant registers itself under its layout/id key when the enum loads, and carries the
     * cell layout, the header layout and the view id that applyTo sets on a column. Values that
     * are unset are skipped, leaving the column's current setting.
     */
    private enum ColumnType {

        ORDER_INSTRUMENT(buildKey("ORDERS", "INSTRUMENT"), AppResources.Layouts.live_orders_contract_and_addinfo_new, AppResources.Layouts.symbol_header_cell_new, AppResources.ViewIds.SYMBOL),

        TRADE_INSTRUMENT(buildKey("TRADES", "INSTRUMENT_T"), AppResources.Layouts.trades_contract_and_addinfo_new, AppResources.Layouts.symbol_header_cell_new, AppResources.ViewIds.SYMBOL),

        WATCHLIST_INSTRUMENT(buildKey("WATCHLIST", "INSTRUMENT"), AppResources.Layouts.contract_and_addinfo_new, AppResources.Layouts.symbol_header_cell_new, AppResources.ViewIds.SYMBOL),

        PORTFOLIO_INSTRUMENT(buildKey("PORTFOLIO", "INSTRUMENT"), AppResources.Layouts.contract_and_addinfo_new, AppResources.Layouts.symbol_header_cell_new,
                AppResources.ViewIds.SYMBOL),

        PARTITION_PORTFOLIO_INSTRUMENT(buildKey("PARTITIONED_PORTFOLIO", "INSTRUMENT"), AppResources.Layouts.partition_contract_and_addinfo,
                AppResources.Layouts.partition_symbol_header_cell, AppResources.ViewIds.SYMBOL),

        OPTION_EXERCISE(buildKey("OPTION_EXERCISE", "INSTRUMENT"), AppResources.Layouts.contract_and_addinfo_new, AppResources.Layouts.symbol_header_cell_new, AppResources.ViewIds.SYMBOL),

        OPTION_CHAIN_INSTRUMENT(buildKey("OPTION_CHAIN", "INSTRUMENT"), AppResources.Layouts.contract_and_addinfo_new, AppResources.Layouts.symbol_header_cell_new,
                AppResources.ViewIds.SYMBOL),

        /**
         * applyColumnType uses these two directly as fallbacks instead of finding them by key.
         */
        DEFAULT(buildKey(null, null), AppResources.Layouts.web_app_column_cell, AppResources.Layouts.partition_table_header_cell, AppResources.ViewIds.TEXT),

        FOR_ZIG_AG(buildKey("fake_zig_zag", "fake_zig_zag"), AppResources.Layouts.web_app_column_zig_zag_cell, AppResources.Layouts.partition_table_header_cell, AppResources.ViewIds.TEXT);

        private final int cellLayoutRes;
        private final int headerLayoutRes;
        private final int alignment;

        ColumnType(String key, int aCellLayoutRes, int aHeaderLayoutRes, int aWorkingValueColumn) {
            cellLayoutRes = aCellLayoutRes;
            headerLayoutRes = aHeaderLayoutRes;
            alignment = aWorkingValueColumn;
            columnTypesByKey.put(key, this);
        }

        void applyTo(TableColumn column) {
            if (!LogUtils.isUnset(cellLayoutRes)) {
                column.setSavedIndex(cellLayoutRes);
            }
            if (!LogUtils.isUnset(headerLayoutRes)) {
                column.setHeaderStyle(headerLayoutRes);
            }
            if (!LogUtils.isUnset(alignment)) {
                column.setValueColumn(alignment);
            }
        }
    }

    /**
     * Null parts become empty: ("ORDERS", "INSTRUMENT") gives "ORDERS_INSTRUMENT", and (null,
     * null) gives "_".
     */
    private static String buildKey(String aLayout, String id) {
        return LogUtils.nullToEmpty(aLayout) + "_" + LogUtils.nullToEmpty(id);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (o instanceof WebAppColumn) {
            WebAppColumn other = (WebAppColumn) o;
            return LogUtils.equalsValue(_id, other._id);
        }
        return false;
    }

    @Override
    public int hashCode() {
        int result = 0;
        if (LogUtils.isNotEmpty(_id)) {
            result += _id.hashCode();
        }
        return result;
    }

    @Override
    public String toString() {
        return String.format("WebAppColumn:ID=%s, layout=%s", _id, getLayoutName());
    }

    /**
     * Returns an empty array when there is no descriptor. Daily P&L returns a single id chosen by
     * the same preference as its header. Every other column returns the mask ids of its other
     * fields, in their order.
     */
    @Override
    public Integer[] getColumnIds() {
        Integer[] result;
        if (_column == null) {
            result = new Integer[0];
        } else if (isDailyPnl()) {
            result = new Integer[] {
                    AppPreferences.instance.isPnlIncludeOpenPosition() ? ColumnIds.FIELD_54 : ColumnIds.FIELD_55
            };
        } else {
            List<ColumnsDescriptor.FieldDescriptor> fields = _column.getOtherFields();

            List<Integer> ids = new ArrayList<Integer>(fields.size());
            for (ColumnsDescriptor.FieldDescriptor field : fields) {
                ids.add(field.getMaskId());
            }
            result = ids.toArray(new Integer[0]);
        }

        return result;
    }

    /**
     * Returns the mask ids of the order mask fields, in their order, or an empty array when there
     * is no descriptor.
     */
    public Integer[] getSecondaryColumnIds() {
        Integer[] result;
        if (_column == null) {
            result = new Integer[0];
        } else {
            List<ColumnsDescriptor.FieldDescriptor> fields = _column.getOrderMaskFields();

            List<Integer> ids = new ArrayList<Integer>(fields.size());
            for (ColumnsDescriptor.FieldDescriptor field : fields) {
                ids.add(field.getMaskId());
            }
            result = ids.toArray(new Integer[0]);
        }

        return result;
    }
}
