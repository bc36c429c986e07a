/*
 * Tracks which table column the rows are sorted by and in which direction, plus the previous
 * column and direction used to break ties. Clicking a bound header calls sortBy, which steps the
 * state, asks the table through onSortToggled to accept it, restores the old state if refused,
 * then asks the table to refresh. sortRows returns a copy ordered by the column's sort option, and
 * sortRowsByRank orders by the rank a SortableRow carries. Both place rows the table reports as
 * fixed after the others.
 */
package atws.shared.ui.table.sorting;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import app.LogUtils;
import app.rows.Row;

import atws.shared.AppResources;
import atws.shared.ui.table.TableCallbacks;
import atws.shared.ui.table.TableColumn;
import atws.shared.ui.table.UnderlinedTextView;
import atws.shared.util.ViewUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SortingModel<RowType extends Row> {
    private final TableCallbacks<RowType> m_table;

    // if forwardSorted is null sorting is not specified
    private Boolean m_forwardSorted;
    // used in case sort by two column is supported.
    private Boolean m_prevForwardSorted;
    private TableColumn<RowType> m_sortColumn;
    private TableColumn<RowType> m_prevSortColumn;
    /**
     * Header colours for ascending (TRUE) and descending sort, read once from resources in the
     * constructor.
     */
    private int m_forwardColor;
    private int m_reverseColor;
    /**
     * When true, clicking the sorted column a third time clears the direction instead of going
     * back to ascending.
     */
    private final boolean m_isNeutralAllowed;

    public boolean isSorted() {
        return m_sortColumn != null && m_forwardSorted != null;
    }

    public TableColumn getSortColumn() {
        return m_sortColumn;
    }

    public TableColumn<RowType> getSelectedColumn() {
        return m_sortColumn;
    }

    public boolean hasSort() {
        return isSorted();
    }

    public int getSortDirection() {
        // An unset direction also gives -1, so the value only means something when isSorted is
        // true.
        return (m_forwardSorted != null && m_forwardSorted) ? 1 : -1;
    }

    protected boolean isNeutralAllowed() {
        return m_isNeutralAllowed;
    }

    public String getSortSpec() {
        // Example: ascending on a column named Price gives "+Price"; a missing column or direction
        // gives "u".
        return m_forwardSorted != null && m_sortColumn != null ? (m_forwardSorted ? "+" : "-") + m_sortColumn.getColumnName() : "u";
    }

    public SortingModel(Context ctx, TableCallbacks<RowType> table) {
        this(ctx, table, true);
    }

    public SortingModel(Context ctx, TableCallbacks<RowType> table, boolean isNeutralAllowed) {
        m_table = table;
        m_isNeutralAllowed = isNeutralAllowed;

        m_forwardColor = ViewUtils.getColor(ctx, AppResources.ColorIds.sort_blue);
        m_reverseColor = ViewUtils.getColor(ctx, AppResources.ColorIds.sort_red);
    }

    /**
     * Sets the state directly, leaving the previous column and direction as they are and without
     * notifying the table.
     */
    public void setSort(final TableColumn<RowType> sortColumn, Boolean forwardSorted) {
        m_sortColumn = sortColumn;
        m_forwardSorted = forwardSorted;
    }

    /**
     * Only the current column and direction are cleared; the previous pair stays, and rows that
     * are not SortableRow keep their rank.
     */
    public void clearSort(List<RowType> dataRows) {
        m_sortColumn = null;
        m_forwardSorted = null;
        // initialize Ranks
        for (final RowType row : dataRows) {
            if (row instanceof SortableRow) {
                ((SortableRow) row).setRank(-1);
            }
        }
    }

    @Override
    public String toString() {
        return "SortingModel[" + "forwardSorted=" + m_forwardSorted + "; sortColumn=" + m_sortColumn + ']';
    }

    public interface SortableRow {

        int getRank();

        void setRank(int rank);
    }

    public void bindHeaderView(final TextView headerView, final TableColumn<RowType> column) {
        // Columns without an active sort get neither a click listener nor a colour, only their
        // text.
        if (column.hasActiveSort()) {
            headerView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    sortBy(column);
                }
            });
            // Handle the column, on which sorting was applied
            if (column == m_sortColumn) {
                // getSortColor gives 0 when the direction is null.
                int color = getSortColor(column, m_forwardSorted);
                if (headerView instanceof UnderlinedTextView) {
                    ((UnderlinedTextView) headerView).setUnderlineColor(color);
                } else {
                    headerView.setBackgroundColor(color);
                }
            }
        }
        ViewUtils.bindText(headerView, column.getSelectedText(), column.getSortKey());
    }

    protected int getSortColor(TableColumn<RowType> column, Boolean sortDirection) {
        return sortDirection == null ? 0 : (sortDirection ? m_forwardColor : m_reverseColor);
    }

    /*
    * when user selects sort by column we switch sort direction of column if
    * same column selected or set sort direction asc if new selected column
    */
    public void sortBy(TableColumn<RowType> column) {
        LogUtils.logMessage("onSort " + column);

        // Snapshot of all four fields so they can be restored if the table refuses the change.
        TableColumn<RowType> lastPrevSortColumn = m_prevSortColumn;
        TableColumn<RowType> lastSortColumn = m_sortColumn;
        Boolean lastForwardSorted = m_forwardSorted;
        Boolean lastPrevForwardSorted = m_prevForwardSorted;

        // A new column starts ascending, and the old column and direction move into the previous
        // slots used for tie-breaking.
        if (column != m_sortColumn) {
            m_prevSortColumn = m_sortColumn;
            m_sortColumn = column;
            m_prevForwardSorted = m_forwardSorted;
            m_forwardSorted = Boolean.TRUE;

            LogUtils.logMessage("sorting changed. " + "sortColumn=" + m_sortColumn + ", prevSortColumn=" + m_prevSortColumn + ", forwardSorted=" + m_forwardSorted
                    + ", prevForwardSorted=" + m_prevForwardSorted);
        } else {
            // Repeated clicks on the same column cycle ascending, descending, then unset when
            // neutral is allowed or back to ascending otherwise; from unset it goes to ascending.
            if (m_forwardSorted == null) {
                m_forwardSorted = Boolean.TRUE;
            } else if (m_forwardSorted) {
                m_forwardSorted = Boolean.FALSE;
            } else if (isNeutralAllowed()) {
                m_forwardSorted = null;
            } else {
                m_forwardSorted = Boolean.TRUE;
            }
            LogUtils.logMessage("sorting direction changed. " + "sortColumn=" + m_sortColumn + ", prevSortColumn=" + m_prevSortColumn + ", forwardSorted=" + m_forwardSorted
                    + ", prevForwardSorted=" + m_prevForwardSorted);
        }

        // A false return rolls back all four fields; refresh runs either way.
        if (!m_table.onSortToggled(m_sortColumn, m_forwardSorted)) {
            m_prevSortColumn = lastPrevSortColumn;
            m_sortColumn = lastSortColumn;
            m_prevForwardSorted = lastPrevForwardSorted;
            m_forwardSorted = lastForwardSorted;
        }

        m_table.refresh();
    }

    public List<RowType> sortRows(List<RowType> dataRows) {
        if (LogUtils.isRecording()) {
            LogUtils.logMessage("  sort...  sortColumn=" + m_sortColumn + "; forwardSorted=" + m_forwardSorted);
        }
        // Returns a sorted copy and leaves dataRows untouched; with no column or direction, or a
        // column without a sort option, which is only logged, the input list itself is returned.
        if (m_sortColumn != null && m_forwardSorted != null) {
            if (m_sortColumn.getSortOption() != null) {
                final int direction = getSortDirection();
                List<RowType> originalOrder = new ArrayList<RowType>(dataRows);
                //noinspection unchecked
                Collections.sort(originalOrder, new Comparator<RowType>() {
                    public int compare(RowType row1, RowType row2) {
                        return compareRows(direction, row1, row2);
                    }
                });
                return originalOrder;
            } else {
                LogUtils.logFailure(String.format("SortingModel.sort: column \"%s\" has no sorter object", m_sortColumn));
            }
        }

        return dataRows;
    }

    protected int compareRows(int direction, RowType row1, RowType row2) {
        // Starts at 1 so a fixed row1 sorts after a dynamic row2; two fixed rows compare 0 and
        // keep their order.
        int result = 1;

        //  first compare priority fixed rows.
        boolean fixed1 = m_table.isFixedRow(row1);
        boolean fixed2 = m_table.isFixedRow(row2);

        if (fixed1 && fixed2) {
            result = 0;
        } else if (!fixed1) {
            if (fixed2) {
                result = -1;
            } else {
                if (m_sortColumn != null) {
                    Boolean prevDirection = m_prevForwardSorted;
                    TableColumn<RowType> prevColumn = m_prevSortColumn;
                    // Both are dynamic rows. Apply the sorter
                    Object v1 = readValue(row1, m_sortColumn);
                    Object v2 = readValue(row2, m_sortColumn);
                    // A null value sorts after any non-null one in both directions: v1 null with
                    // v2 set leaves result at 1, v1 set with v2 null gives -1, and two nulls go to
                    // the sort option.
                    if (v1 != null || v2 == null) {
                        if (v2 == null && v1 != null) {
                            result = -1;
                        } else {
                            // direction flips the result for descending. Example: comparing 5.0
                            // with 3.0 as Doubles gives 1, times -1 gives -1, so the 5.0 row comes
                            // first.
                            int primary = m_sortColumn.getSortOption().compare(v1, v2) * direction;

                            // In case we have a tie in the comparison, and
                            // a pre-ordering is set, base the comparison
                            // on the pre-ordering.
                            if (primary == 0 && prevColumn != null && prevDirection != null) {
                                v1 = readValue(row1, prevColumn);
                                v2 = readValue(row2, prevColumn);
                                if (v1 != null || v2 == null) {
                                    if (v2 == null && v1 != null) {
                                        result = -1;
                                    } else {
                                        // The sign comes from the preset 1: a descending previous
                                        // direction turns it to -1 before it multiplies the
                                        // previous column's comparison.
                                        if (!prevDirection) {
                                            result = -1;
                                        }

                                        result *= prevColumn.getSortOption().compare(v1, v2);
                                    }
                                }
                            } else {
                                result = primary;
                            }
                        }
                    }
                } else {
                    // With no sort column, dynamic rows compare equal.
                    result = 0;
                }
            }
        }

        return result;
    }

    /**
     * Any exception from reading a cell is swallowed and reported as null, so such rows sort with
     * the null values.
     */
    private Object readValue(RowType row, TableColumn<RowType> column) {
        try {
            return column.getCellValue(row);
        } catch (Exception e) {
            // ignore
        }

        return null;
    }

    /**
     * Get the list of rows sorted by rank
     */
    public List<RowType> sortRowsByRank(List<RowType> tableRows) {
        List<RowType> sortedRanks = new ArrayList<RowType>(tableRows);
        //noinspection unchecked
        Collections.sort(sortedRanks, new Comparator<RowType>() {
            public int compare(RowType row1, RowType row2) {
                return compareRank(row1, row2);
            }

            // Fixed rows go after dynamic ones as in compareRows. Among dynamic rows, ranks
            // ascend, so the -1 set by clearSort comes before 0 and up; a pair where either row is
            // not a SortableRow compares 0.
            public int compareRank(RowType row1, RowType row2) {
                int rnk1 = 0;
                int rnk2 = 0;
                int result = 1;
                if (!m_table.isFixedRow(row1)) {
                    if (m_table.isFixedRow(row2)) {
                        result = -1;
                    } else if (row1 instanceof SortableRow && row2 instanceof SortableRow) {
                        rnk1 = ((SortableRow) row1).getRank();
                        rnk2 = ((SortableRow) row2).getRank();
                        // Equal ranks compare equal, so the sort keeps their existing order.
                        if (rnk1 < rnk2) {
                            result = -1;
                        } else if (rnk1 == rnk2) {
                            result = 0;
                        }
                    } else {
                        result = 0;
                    }
                } else if (m_table.isFixedRow(row2)) {
                    result = 0;
                }
                return result;
            }
        });
        return sortedRanks;
    }
}
