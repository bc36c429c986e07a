/*
 * Shows order quantities as text and sorts them through SelectionController instead of the
 * standard sortable flag. Each call to nextSortField moves the column through FILL, QTY and NONE
 * and then back to the start. The current field decides which numeric value the double comparator
 * sees and which header color is shown; NONE gives null values and color 0. Filled orders show
 * only the quantity, and other orders show "quantity/filled".
 */
package atws.shared.activity.liveorders;

import app.LogUtils;
import app.color.Color2;
import app.rows.Row;
import app.order.OrderReport;

import atws.shared.R;
import atws.shared.lang.ResourceLookup;
import atws.shared.ui.table.SelectionController;
import atws.shared.ui.table.sorting.ValueComparator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class OrdersFillQtyColumn extends LiveOrderTextColumn implements SelectionController {

    /**
     * Read from resources once, when the class loads, and shared by every instance.
     */
    protected static final int fillColumnWeight = ResourceLookup.getInteger(R.integer.orders_fill_column_weight);
    private static final int greenColor = Color2.rgb(30, 255, 00);
    private static final int orangeColor = Color2.rgb(252, 130, 00);
    /**
     * Order for nextSortField: starting at NONE (index 2), the next index is 3, which wraps to 0
     * and gives FILL. FILL then gives QTY, and QTY gives NONE.
     */
    private static final List<FillQtySortField> sortFields = new ArrayList<>(Arrays.asList(FillQtySortField.FILL, FillQtySortField.QTY, FillQtySortField.NONE));
    private FillQtySortField sortField = FillQtySortField.NONE;

    public OrdersFillQtyColumn() {
        super("o.qt", fillColumnWeight, 5, ResourceLookup.getString(R.string.FILL_QUANTITY));
        setSortOption(ValueComparator.doubleComparator);
    }

    @Override
    public boolean isSortable() {
        // False keeps this column off the standard sort path; LiveOrdersSortModel sorts it because
        // isFillSortable returns true.
        return false;
    }

    @Override
    public Integer[] getExtraColumnIds() {
        return new Integer[0];
    }

    @Override
    public String getTitle() {
        return ResourceLookup.getString(R.string.FILL_QTY);
    }

    @Override
    public boolean saveIndex() {
        // True when no sort field is active; the sort model uses this to decide whether the
        // neutral state stays allowed.
        return sortField == null || sortField == FillQtySortField.NONE;
    }

    @Override
    public void clearSort() {
        sortField = FillQtySortField.NONE;
    }

    @Override
    public boolean isFillSortable() {
        return true;
    }

    @Override
    protected String formatText(LiveOrder order) {
        OrderReport tr = order.getItem();
        // When the description is exactly "Filled", only the total is shown. Otherwise quantity
        // 100 and filled 40 give "100/40", and a missing filled value gives "100/".
        if (LogUtils.isEqual("Filled", tr.getDescriptionText())) {
            return tr.getQuantity() != null ? String.valueOf(tr.getQuantity()) : "";
        } else {
            return (tr.getQuantity() != null ? String.valueOf(tr.getQuantity()) : "") +
                    '/' +
                    (tr.getFilledQuantity() != null ? String.valueOf(tr.getFilledQuantity()) : "");
        }
    }

    @Override
    public String toString() {
        return "OrdersFillQtyColumn [sort field=" + sortField + ']';
    }

    @Override
    public void nextSortField() {
        // A null field is not in the list, so indexOf returns -1 and the next index is 0, giving
        // FILL. QTY at index 1 moves to NONE at index 2.
        final int i = sortFields.indexOf(sortField);
        int next = i + 1;
        if (next >= sortFields.size()) {
            next = 0;
        }
        sortField = sortFields.get(next);
    }

    @Override
    public Double getNumericValue(final Row row) {
        // Stays null when the field is NONE or the chosen quantity is missing.
        Double val = null;
        OrderReport tr = ((LiveOrder) row).getItem();
        if (sortField == FillQtySortField.FILL) {
            if (tr.getQuantity() != null) {
                val = tr.getQuantity().doubleValue();
            }
        } else if (sortField == FillQtySortField.QTY) {
            if (tr.getFilledQuantity() != null) {
                val = tr.getFilledQuantity().doubleValue();
            }
        }
        return val;
    }

    @Override
    public int getSortColor(final Boolean forSortDirection) {
        int color = 0;
        // A null direction, or a NONE field, gives 0. FILL uses blue or red and QTY uses green or
        // orange, depending on the direction.
        if (forSortDirection != null) {
            if (sortField == FillQtySortField.FILL) {
                color = forSortDirection ? Color2.BLUE : Color2.RED;
            } else if (sortField == FillQtySortField.QTY) {
                color = forSortDirection ? greenColor : orangeColor;
            }
        }
        return color;
    }

    public enum FillQtySortField {
        NONE, QTY, FILL
    }
}
