/*
 * Base for table columns. It holds a column's key, width, and cell and header styles, plus a list
 * of switchable header items with a selected index. That index is stored in the app preferences
 * under the column's setting id. Construction loads the stored index and selects it, and nextItem
 * and selectIndex save each change back. Static helpers give subclasses text-cell defaults and a
 * sort comparator, and subclasses supply cell holders through createHolder.
 */
package atws.shared.ui.table;

import android.view.View;
import android.widget.TextView;

import app.LogUtils;
import app.columns.ColumnsDescriptor;
import app.rows.Row;
import app.session.ParamUtil;
import atws.shared.AppResources;
import atws.shared.persistent.AppPreferences;
import atws.shared.ui.table.sorting.ValueComparator;
import pricing.TradingControl;

import java.util.ArrayList;

/**
 * Base class for the all different typed columns
 */
public abstract class TableColumn<RowType extends Row> {
    private final String key;
    private final int widthPercent;
    /**
     * A value of -1 means the column has no stored selection, and loading and saving then do
     * nothing.
     */
    protected final int settingId;

    private int cellStyle = 0;
    private int gravity;
    private int selectedIndex;

    private ArrayList<String> items;

    /**
     * applyTextDefaults sets this to a layout id. Until then it stays -1, which hasSavedIndex
     * treats as absent.
     */
    private int savedIndex = -1;
    private int valueColumn = -1;
    private int headerStyle;
    private ValueComparator sortOption;

    public TableColumn(
            String key,
            int settingId,
            int cellStyle,
            int gravity,
            int widthPercent,
            String... items) {

        this.key = key;
        this.widthPercent = widthPercent;
        // Items must exist before selectIndex below, which checks the index against the item
        // count.
        setItems(items);
        this.cellStyle = cellStyle;
        this.gravity = gravity;
        // settingId must be assigned before the load, because loadSavedIndex tests the field
        // rather than its argument.
        this.settingId = settingId;
        headerStyle = AppResources.LayoutIds.partition_table_header_cell;
        // selection index is saved and restored via preferences
        selectIndex(loadSavedIndex(settingId));
    }

    public int getWidthPercent() {
        return widthPercent;
    }

    public String getSelectedText() {
        // An index past the end yields an empty string. For example, with items ["A", "B"] and
        // index 2 the text is "".
        return selectedIndex >= items.size() ? "" : items.get(selectedIndex);
    }

    public String getTitle() {
        return getSelectedText();
    }

    protected ArrayList<String> getItems() {
        return items;
    }

    public int getCellStyle() {
        return cellStyle;
    }

    public void setCellStyle(int cellStyle) {
        this.cellStyle = cellStyle;
    }

    public boolean hasMultipleItems() {
        return items.size() > 1;
    }

    public int getGravity() {
        return gravity;
    }

    public void setGravity(int gravity) {
        this.gravity = gravity;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public boolean isResizable() {
        return true;
    }

    public String getKey() {
        return key;
    }

    public String getColumnName() {
        return getKey();
    }

    public String getSortKey() {
        return getKey();
    }

    public String getDisplayText() {
        return getSelectedText();
    }

    public boolean isSortable() {
        return true;
    }

    public int getSavedIndex() {
        return savedIndex;
    }

    public void setSavedIndex(int savedIndex) {
        this.savedIndex = savedIndex;
    }

    public int getValueColumn() {
        return valueColumn;
    }

    public void setValueColumn(int valueColumn) {
        this.valueColumn = valueColumn;
    }

    public int getHeaderStyle() {
        return headerStyle;
    }

    public void setHeaderStyle(int headerStyle) {
        this.headerStyle = headerStyle;
    }

    public int getTextId() {
        return AppResources.ViewIds.TEXT;
    }

    /**
     * Id of the text view of the column's header and cells in their layouts.
     */
    public int getCellType() {
        return getTextId();
    }

    public boolean hasSavedIndex() {
        // Only positive values count, so the -1 default and zero both mean no saved index.
        return savedIndex > 0;
    }

    public boolean hasActiveSort() {
        return hasSavedIndex() && sortOption != null;
    }

    public ValueComparator getSortOption() {
        return sortOption;
    }

    public void setSortOption(ValueComparator sortOption) {
        this.sortOption = sortOption;
    }

    public int getExtraPadding() { return 0; }

    /**
     * @return the descriptor id of this column, or null
     */
    @SuppressWarnings("unchecked")
    public String getCustomLabel() {
        String result = null;
        // The descriptor id is looked up only while the read-only state reports a conflict.
        // Otherwise, or when the descriptor or the key's entry is missing, the result is null.
        if (TradingControl.getInstance().getReadOnlyState().isConflictFlag()) {
            ColumnsDescriptor columnsDescriptor = ColumnsDescriptor.getInstance();
            if (columnsDescriptor != null) {
                ColumnsDescriptor.ColumnDescriptor columnDescriptor = columnsDescriptor.getColumns().get(getKey());
                result = columnDescriptor != null ? columnDescriptor.getId() : null;
            }
        }

        return result;
    }

    protected static TableColumn<? extends Row> applySortOption(TableColumn<? extends Row> col, ValueComparator sortOption) {
        // Text defaults are applied first and then the comparator, so hasActiveSort is true
        // whenever that layout id is above zero.
        applyTextDefaults(col);
        col.setSortOption(sortOption);
        return col;
    }

    protected static TableColumn<? extends Row> applyTextDefaults(TableColumn<? extends Row> col) {
        col.setSavedIndex(AppResources.LayoutIds.partition_text_cell);
        col.setValueColumn(AppResources.ViewIds.TEXT);
        return col;
    }

    protected static TableColumn<? extends Row> applySortOptionHeader(TableColumn<? extends Row> col, ValueComparator sortOption) {
        applyHeaderDefaults(col);
        col.setSortOption(sortOption);
        return col;
    }

    protected static TableColumn<? extends Row> applyHeaderDefaults(TableColumn<? extends Row> col) {
        col.setSavedIndex(AppResources.LayoutIds.partition_text_cell);
        col.setValueColumn(AppResources.ViewIds.TEXT);
        col.setHeaderStyle(AppResources.LayoutIds.partition_table_header_cell);
        return col;
    }

    public TableColumn() {
        // Maps to cellStyle 100, gravity 3 and widthPercent -1 with one empty item, key "no" and
        // settingId -1.
        this(100, 3, -1, "");
    }

    public TableColumn(String key, int cellStyle, int gravity, int widthPercent, String... items) {
        this(key, -1, cellStyle, gravity, widthPercent, items);
    }

    public TableColumn(int cellStyle, int gravity, int widthPercent, String... items) {
        this(-1, cellStyle, gravity, widthPercent, items);
    }

    public TableColumn(int settingId, int cellStyle, int gravity, int widthPercent, String... items) {
        // Columns built without a key share the key "no", so equals treats them all as the same
        // column.
        this("no", settingId, cellStyle, gravity, widthPercent, items);
    }

    @SuppressWarnings("unchecked")
    private int loadSavedIndex(int settingId) {
        int res = 0;

        if (this.settingId != -1) {
            // The config is looked up using the setting id as text. A missing entry, or one that
            // does not parse as an int, leaves the index at 0; for example, "2" gives 2.
            String config = AppPreferences.instance.getSwitchingColumnConfig();
            String switchSetting = LogUtils.isNotEmpty(config) ? ParamUtil.getValue(config, String.valueOf(settingId)) : null;

            if (LogUtils.isNotEmpty(switchSetting)) {
                try {
                    res = Integer.parseInt(switchSetting);
                } catch (NumberFormatException ex) {
                    // falls back to 0
                }
            }
        }

        return res;
    }

    @SuppressWarnings("unchecked")
    private void saveSelectedIndex() {
        if (this.settingId != -1) {
            // Rewrites the whole config string with this column's entry set to the current index
            // and stores it back.
            String newConfig = ParamUtil.replaceValue(AppPreferences.instance.getSwitchingColumnConfig(), String.valueOf(settingId), String.valueOf(selectedIndex));
            AppPreferences.instance.setSwitchingColumnConfig(newConfig);
        }
    }

    public void setItems(String... items) {
        // The varargs are copied into a new list, so later changes to the caller's array do not
        // reach the column.
        this.items = new ArrayList<String>(items.length);

        for (String item : items) {
            this.items.add(item);
        }
    }

    public void nextItem() {
        // Wraps around: with three items, index 2 goes to 0 and any lower index moves up by one.
        // The result is saved.
        selectedIndex = selectedIndex >= items.size() - 1 ? 0 : selectedIndex + 1;
        saveSelectedIndex();
    }

    public void selectIndex(int index) {
        // An index not below the item count is ignored and the current selection kept, but the
        // config is still rewritten.
        selectedIndex = index >= items.size() ? selectedIndex : index;
        saveSelectedIndex();
    }

    public void selectItem(String strItem) {
        // Selects the first item equal to strItem. If nothing matches, the selection is left as it
        // was, and unlike selectIndex this change is not saved to preferences.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).equals(strItem)) {
                selectedIndex = i;
                break;
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        boolean retValue = false;

        if (o == this) {
            retValue = true;
        } else if (o instanceof TableColumn) {
            TableColumn<?> column = (TableColumn<?>) o;
            // Identity is the key alone; settingId and items play no part.
            retValue = LogUtils.equalsNullSafe(key, column.key);
        }

        return retValue;
    }

    public Object getCellValue(RowType row) {
        return null;
    }

    public void bindView(TextView textView) {
        if (textView != null) {
            // The header shows the title in upper case, and a null view is skipped.
            textView.setText(getTitle().toUpperCase());
            textView.setGravity(getGravity());
        }
    }

    public abstract CellHolder createHolder(View cellView);

    @Override
    public int hashCode() {
        // Adds the key's hash when the key is not empty, and the setting id's hash when
        // LogUtils.isZero does not accept it.
        int retValue = 0;
        if (LogUtils.isNotEmpty(key))  {
            retValue = retValue + key.hashCode();
        }

        if (!LogUtils.isZero(settingId)) {
            retValue = retValue + Integer.valueOf(settingId).hashCode();
        }

        return retValue;
    }

    public interface Indexable {
        public int getIndex();
    }
}
