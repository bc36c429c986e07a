/*
 * Turns the executions of a TradesDataModel into table rows. In flat mode they keep model order;
 * in grouped mode they run newest first, with a day header row ahead of each calendar day's
 * trades. applyUpdate only stores the model, sortAndNotify rebuilds and then sorts the rows from
 * it, and setGrouped switches modes and rebuilds. The first rebuild after the model reports loaded
 * applies the column and direction held in static fields, which onSortToggled and initSortDefaults
 * set and every instance shares. Column sorting goes through GroupedRowFilter, which keeps each
 * header above its own trades.
 */
package atws.activity.trades;

import android.content.Context;
import android.widget.ListView;

import app.DateUtils;

import atws.activity.base.DialogFragmentHost;
import atws.app.R;
import atws.shared.lang.ResourceLookup;
import atws.shared.ui.table.ArrayRowTableAdapter;
import atws.shared.ui.table.BaseLayoutManager;
import atws.shared.ui.table.TableCallbacks;
import atws.shared.ui.table.TableColumn;
import atws.shared.ui.table.sorting.SortingModel;

import data.feed.trades.TradesDataModel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import pricing.TradingControl;

import app.execution.Execution;

public class GroupedTradesAdapter extends ArrayRowTableAdapter<TradesTableRow> {

    private final ListView listView;
    private TradesDataModel tradesModel;
    /**
     * Set once the model is first seen loaded, so the remembered sort is applied through
     * sendRequest only on that pass.
     */
    private boolean initialRequestSent;
    private boolean grouped;

    GroupedTradesAdapter(DialogFragmentHost dialogFragmentHost) {
        super(dialogFragmentHost, R.layout.trade_row_layout_new, BaseLayoutManager.getTradesLayout());
        listView = (ListView) findHeaderView(R.id.trades_list);
        listView.setAdapter(this);
        refreshHeader();
    }

    /**
     * Static, so a column chosen in one adapter carries over to later ones; both stay null until
     * initSortDefaults or a sort toggle sets them.
     */
    private static String sortField; // remember sorting settings for trades subscription
    private static Boolean sortAscending;

    public void applyUpdate(TradesDataModel tradesModel) {
        this.tradesModel = tradesModel;
    }

    public void setGrouped(boolean grouped) {
        this.grouped = grouped;
        // Rows are rebuilt for the new mode before the list is told that the data changed.
        sortAndNotify();
        notifyDataSetChanged();
    }

    @Override
    public int getViewTypeCount() {
        // Two view types, matching getRowViewType: 0 for plain rows and 1 for the rest.
        return 2;
    }

    @Override
    protected int getRowViewType(TradesTableRow tableRow) {
        return tableRow.isPlain() ? 0 : 1;
    }

    void sortAndNotify() {
        // Before applyUpdate has supplied a model, the current rows are left as they are.
        if (tradesModel == null) {
            return;
        }

        List<TradesTableRow> rows = getRowList();
        rows.clear();
        List<Execution> executions = tradesModel.getExecutions();
        // Sorting a copy keeps the model's own list in its original order.
        List<Execution> sorted = new ArrayList<>(executions);

        // An empty list takes this branch too, since the grouping branch reads the first element.
        if (!grouped || sorted.isEmpty()) {
            for (Execution sortedExecution : sorted) {
                rows.add(new TradesTableRow(sortedExecution));
            }
        } else {
            // One reference time is shared by the comparator and the header titles, so every row
            // in a pass is parsed against the same moment.
            final Calendar now = Calendar.getInstance();
            // newest trades first
            Collections.sort(sorted, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    return compareExecutions((Execution) o1, (Execution) o2);
                }

                public int compareExecutions(Execution exec1, Execution exec2) {
                    long t1 = DateUtils.parseDate(exec1.getLastTradeTime(), now).getTime();
                    long t2 = DateUtils.parseDate(exec2.getLastTradeTime(), now).getTime();
                    // The arguments are reversed so the later time sorts first: t1 of 100 and t2
                    // of 200 give a positive result, placing exec2 ahead.
                    return Long.compare(t2, t1);
                }
            });
            // The newest trade always opens the first group, under a header whose mask is 1.
            Execution first = sorted.get(0);
            rows.add(new TradesTableRow.DayHeaderRow(
                    formatGroupTitle(first.getLastTradeTime(), now),
                    1));
            rows.add(new TradesTableRow(first));
            Calendar lastDate = DateUtils.parseCalendar(first.getLastTradeTime());
            for (int i = 1; i < sorted.size(); i++) {
                Execution execution = sorted.get(i);
                String tradeTime = execution.getLastTradeTime();
                Calendar cal = DateUtils.toLocalCalendar(tradeTime, now);
                // A new header is inserted whenever a trade falls on another day than the group
                // before it; trades on the same day stay under the existing header.
                if (DateUtils.isDifferentDay(cal, lastDate)) {
                    // A copy is kept as the current group's day, independent of the calendar built
                    // for each trade.
                    lastDate = (Calendar) cal.clone();
                    rows.add(new TradesTableRow.DayHeaderRow(
                            formatGroupTitle(tradeTime, now),
                            1));
                }
                rows.add(new TradesTableRow(execution));
            }
        }

        if (sorted.isEmpty()) {
            // With no trades, a single mask-0 header row reads no-items once the model is loaded
            // and loading before that.
            String text = ResourceLookup.getString(tradesModel.isLoaded() ? R.string.NO_ITEMS_TO_DISPLAY : R.string.LOADING);
            rows.add(new TradesTableRow.DayHeaderRow(text));
        }
        // The list only takes focus when there is at least one trade row.
        listView.setFocusable(!sorted.isEmpty());

        clearSortedRows();

        // The first loaded pass restores the remembered sort; later passes re-sort only if the
        // header already holds a sort.
        if (!initialRequestSent && tradesModel.isLoaded()) {
            initialRequestSent = true;
            sendRequest();
        } else if (headerSorter.isSorted()) {
            applySort();
        }
    }

    private String formatGroupTitle(String dateTime, Calendar now) {
        return DateUtils.formatDefault(dateTime, now);
    }

    void sendRequest() {
        // Restores the shared column and direction, which may both still be null.
        setSortColumn(sortField, sortAscending);
        applySort();
    }

    @Override
    public boolean onSortToggled(TableColumn<TradesTableRow> col, Boolean ascending) {
        // The chosen column name and direction are stored statically before the base class applies
        // the toggle.
        sortField = col.getColumnName();
        sortAscending = ascending;
        return super.onSortToggled(col, ascending);
    }

    public static void initSortDefaults() {
        // The default column depends on the conflict flag of the trading control's read-only
        // state; the default direction is always descending.
        sortField = TradingControl.getInstance().getReadOnlyState().isConflictFlag() ? "TRADE_TIME" : "t.tm";
        sortAscending = false;
    }

    @Override
    protected SortingModel<TradesTableRow> createHeaderAdapter(Context context) {
        return new GroupedRowFilter(context, this, false);
    }

    @Override
    public void notifyDataSetInvalidated() {
        super.notifyDataSetInvalidated();
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    private class GroupedRowFilter extends SortingModel<TradesTableRow> {
        GroupedRowFilter(Context context, TableCallbacks<TradesTableRow> header, boolean useNeutralOrder) {
            super(context, header, useNeutralOrder);
        }

        // each day header stays on top of its group; only the trades below it are sorted
        @Override
        public List<TradesTableRow> sortRows(List<TradesTableRow> rows) {
            List<TradesTableRow> out;
            // A single row or the flat mode needs no grouping, so the base sort handles the whole
            // list.
            if (grouped && rows.size() > 1) {
                out = new ArrayList<>(rows.size());
                Map<String, List<TradesTableRow>> groups = new LinkedHashMap<>();
                List<TradesTableRow> rowList = null;
                for (TradesTableRow row : rows) {
                    // Any header row starts a new group keyed by its title; the list must begin
                    // with a header, since the first row is cast to DayHeaderRow.
                    if (!row.isTradeRow() || rowList == null) {
                        rowList = new ArrayList<>();
                        rowList.add(row);
                        groups.put(((TradesTableRow.DayHeaderRow) row).getTitle(), rowList);
                    } else {
                        rowList.add(row);
                    }
                }
                for (Map.Entry<String, List<TradesTableRow>> entry : groups.entrySet()) {
                    // Each header is emitted first and only its trades go through the base sort:
                    // H1, b, a, H2, c becomes H1, then a and b in sorted order, then H2, c.
                    out.add(entry.getValue().get(0));
                    out.addAll(super.sortRows(entry.getValue().subList(1, entry.getValue().size())));
                }
            } else {
                out = super.sortRows(rows);
            }

            return out;
        }
    }
}
