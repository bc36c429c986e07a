/*
 * Remembers a single expanded row in a row list, together with the data subscription behind it.
 * The location is a StatusCode pairing the row's index with its caption. Lookups try the index
 * first and then search by caption, so the expansion follows a row that moved. Expanding a row
 * collapses the previous one, unsubscribes by its caption and subscribes the new one through the
 * host createSubscription returns. Data later arrives through applyExpanderUpdate on the UI
 * thread. Many public methods are aliases that end in expandRow, restoreExpandedLocation,
 * relocateExpansion or reapplyExpansion.
 */
package atws.shared.ui.table;

import android.view.View;

import java.util.List;

import app.LogUtils;
import app.rows.Row;
import app.session.Selectable;
import atws.shared.activity.callback.Callback;
import atws.shared.activity.base.ExpandableSubscriptionHost;
import atws.shared.activity.base.ExpandedRowSubscription;
import com.connection.util.StatusCode;
import pricing.TradingControl;

public abstract class TableAdapterBase<RowType extends Row, Key, Param> {

    /**
     * The no-op controller: its expandRow answers false, it makes no cells, ignores updates and
     * its createSubscription returns null.
     */
    public static final TableAdapterBase EMPTY = new TableAdapterBase() {
        @Override
        protected ExpandableSubscriptionHost createSubscription() {
            return getNullSubscription();
        }

        @Override
        protected CellHolder createRowCell(View convertView, Row rowData) {
            return null; // there is no expander view.
        }

        @Override
        protected CellHolder createCell(View convertView, int columnIdx) {
            return null;
        }

        protected ExpandedRowSubscription<?> getNullSubscription() {
            return null;
        }

        @Override
        public void onRowsChanged() {
        }

        @Override
        public boolean expandRow(int preferredRowIdx, List rows) {
            return false;
        }

        @Override
        public void applyExpanderUpdate(final Selectable selectable, final List rows, ActivityHost activity) {
        } // empty controller can't apply data.
    };

    /**
     * The shared no-op controller under the names adapters use for "no expand logic".
     */
    public static final TableAdapterBase NULL = EMPTY;
    public static final TableAdapterBase NULL_LOGIC = EMPTY;

    /**
     * isSet, hasLogic, isAvailable and isEnabled all give the same answer as isCustomController.
     */
    public static boolean isSet(TableAdapterBase<? extends Row, ?, ?> controller) {
        return isCustomController(controller);
    }

    public static boolean hasLogic(TableAdapterBase<? extends Row, ?, ?> controller) {
        return isCustomController(controller);
    }

    public static boolean isAvailable(TableAdapterBase<? extends Row, ?, ?> controller) {
        return isCustomController(controller);
    }

    public static boolean isEnabled(TableAdapterBase<? extends Row, ?, ?> controller) {
        return isCustomController(controller);
    }

    protected abstract ExpandableSubscriptionHost<Key, Param> createSubscription();

    protected abstract CellHolder createCell(View convertView, int columnIdx);

    protected abstract CellHolder createRowCell(View convertView, RowType rowData);

    /**
     * Code is the row index and message the row caption; getExpandedKey answers with that caption,
     * and null means no row is known as expanded.
     */
    private StatusCode expandedLocation;

    public String getExpandedKey() {
        return expandedLocation == null ? null : expandedLocation.getMessage();
    }

    public StatusCode getExpandedLocation() {
        return expandedLocation;
    }

    public void onRowChanged(RowType row) {
    }

    public abstract void onRowsChanged();

    public void resetExpansion(List<RowType> rows) {
        // The subscription is used here with no null check, and its current key is unsubscribed
        // with the async flag set. Every row's expanded flag is then cleared before listeners hear
        // of the change.
        ExpandableSubscriptionHost<Key, Param> expandableSubscription = createSubscription();
        expandableSubscription.unsubscribe(expandableSubscription.getKey(), true);

        // clear all expanded rows.
        for (Row row : rows) {
            if (row.isExpanded()) {
                row.setExpanded(false);
            }
        }
        expandedLocation = null;
        onRowsChanged();
    }

    public void restoreExpandedLocation(List<RowType> rows) {
        // Only the first expanded row is recorded. If no row is expanded, the old location is kept
        // rather than cleared.
        for (int idx = 0; idx < rows.size(); idx++) {
            Row row = rows.get(idx);

            if (row.isExpanded()) {
                expandedLocation = new StatusCode(idx, row.getCaption());
                break;
            }
        }
    }

    public void forceUpdate(String key, List<RowType> rows) {
        ExpandableSubscriptionHost<Key, Param> expandableSubscription = createSubscription();
        if (expandableSubscription != null) {
            if (key == null)
                LogUtils.logFailure("Row force update while key not defined!");
            else {
                Key realKey = expandableSubscription.keyFromString(key);

                // With restore set, this moves the location to the first row with that caption, or
                // clears it when there is none, before the update is forced.
                findRowByKey(key, rows, true);

                expandableSubscription.forceUpdate(realKey);
            }
        } else {
            LogUtils.logFailure("Row force update while subscription not defined!");
        }
    }

    public void updateExpansion(List<RowType> rows, String previousKey, final int shouldBeIndex) {
        RowType targetRow = null;
        if (shouldBeIndex >= 0 && shouldBeIndex < rows.size()) {
            targetRow = rows.get(shouldBeIndex);
        }

        // Fast path: the row at the expected index is still expanded, its value equals the
        // subscription's key and its caption is unchanged, so it is expanded again without
        // forcing.
        if (targetRow != null &&
                targetRow.isExpanded() &&
                LogUtils.areEqual(createSubscription().getKey(), targetRow.getValue()) &&
                LogUtils.areEqual(previousKey, targetRow.getCaption())) {
            expandedLocation = new StatusCode(shouldBeIndex, previousKey);
            expandRowInternal(expandedLocation.getCode(), rows, false);
        } else {
            // Otherwise the row is found again by caption. If it is found, the forced expand
            // collapses and unsubscribes it at its new index, then flags and subscribes it afresh,
            // dropping its data until the next update.
            findRowByKey(previousKey, rows, true);
            if (expandedLocation != null) {
                expandRowInternal(expandedLocation.getCode(), rows, true);
            }
        }
    }

    /**
     * Not forced: answers false, and changes nothing, when the row is an aux (selected) row or its
     * location already equals the saved one.
     */
    public boolean expandRow(int rowIdx, List<RowType> rows) {
        return expandRowInternal(rowIdx, rows, false);
    }

    public boolean hasNonEmptyText(int rowIdx, List<RowType> rows) {
        // Besides the check, this records the first expanded row as the location when none is
        // known; rowIdx must be in range.
        ensureExpandedRow(rows);
        Row row = rows.get(rowIdx);

        return LogUtils.isNotEmpty(row.getCaption());
    }

    public void reapplyExpansion(List<RowType> rows) {
        ensureExpandedRow(rows);
        collapseRow(rows, expandedLocation);
        onRowsChanged();
    }

    private boolean expandRowInternal(int rowIdx, List<RowType> rows, boolean force) {
        // Recovers the location from row flags first, so the row expanded before can be collapsed.
        ensureExpandedRow(rows);
        RowType row = rows.get(rowIdx);
        String key = row.getCaption();

        boolean result;
        if (row.isSelected()) { // aux rows cannot be expanded
            LogUtils.logError("Attempt to expand aux row!", new Exception());
            result = false;
        } else {
            StatusCode newLocation = new StatusCode(rowIdx, key);
            StatusCode savedLocation = expandedLocation;
            if (force || !LogUtils.areEqual(savedLocation, newLocation)) {
                collapseRow(rows, savedLocation);

                row.setExpanded(true);
                expandedLocation = newLocation;

                // Header rows are flagged as expanded but not subscribed; other rows subscribe
                // with the param the subscription extracts from the row.
                if (!row.isHeader()) {
                    setRowExpanded(key, (Param) createSubscription().extractParam(row), row.isExpanded());
                }

                onRowsChanged();

                result = true;
            } else {
                result = false;
            }
        }

        return result;
    }

    private void collapseRow(List<RowType> rows, StatusCode savedLocation) {
        // A null location does nothing. Otherwise the row found is unflagged, its data refreshed
        // and then dropped, and the caption is unsubscribed even when no row matched; the location
        // is then cleared.
        if (savedLocation != null) {
            RowType savedRow = findRowAt(savedLocation, rows);
            if (savedRow != null) {
                savedRow.setExpanded(false);

                Selectable savedData = savedRow.getData();
                if (savedData != null) {
                    savedData.refresh();
                }

                savedRow.setData(null);
            }
            setRowExpanded(savedLocation.getMessage(), null, false);
            expandedLocation = null;
        }
    }

    /**
     * Used for its side effect: when no location is known, the first row flagged expanded becomes
     * it. A known location is left alone.
     */
    private RowType ensureExpandedRow(List<RowType> rows) {
        RowType expandedRow = null;

        if (expandedLocation == null) {
            for (int rowIdx = 0, size = rows.size(); rowIdx < size; rowIdx++) {
                expandedRow = rows.get(rowIdx);
                if (expandedRow.isExpanded()) {
                    expandedLocation = new StatusCode(rowIdx, expandedRow.getCaption());
                    break;
                }
            }

        } else {
            expandedRow = null;

        }

        return expandedRow;
    }

    // safe handling of expanded location
    private RowType findRowAt(StatusCode location, List<RowType> rows) {
        // For example, location (2, "A") with "A" now at index 4: row 2's caption differs, the
        // caption search finds index 4 and the location becomes (4, "A"). With no match the
        // location becomes null.
        RowType row;
        if (location == null) {
            row = null;
        } else {
            if (location.getCode() < rows.size()) {
                row = rows.get(location.getCode());
                if (LogUtils.areEqual(row.getCaption(), location.getMessage())) {
                    return row;
                }
            }

            row = findRowByKey(location.getMessage(), rows, true);
        }
        return row;
    }

    public RowType getExpandedRowFor(List<RowType> rows) {
        return findRowAt(expandedLocation, rows);
    }

    /**
     * Only the first row with that caption counts. An aux (selected) row gives null, but with
     * restore set its index is still recorded as the location.
     */
    private RowType findRowByKey(String key, List<RowType> rows, boolean restore) {
        RowType result = null;
        boolean found = false;
        for (int rowIdx = 0; rowIdx < rows.size(); rowIdx++) {
            if (LogUtils.areEqual(rows.get(rowIdx).getCaption(), key)) {
                if (restore) {
                    expandedLocation = new StatusCode(rowIdx, key);
                }
                result = rows.get(rowIdx);
                found = true;
                break;
            }
        }

        if (!found) {
            if (restore) {
                expandedLocation = null;
            }
            result = null;

        } else {
            result = result.isSelected() ? null : result; // it contains aux text
        }

        return result;
    }

    private void setRowExpanded(String key, Param param, boolean expand) {
        updateSubscription(key, param, expand, false);
    }

    /**
     * A null subscription or empty key is only logged. Otherwise the caption is turned into a key
     * and either subscribed with the param or unsubscribed.
     */
    private void updateSubscription(String key, Param param, boolean expand, boolean async) {
        ExpandableSubscriptionHost<Key, Param> expandableSubscription = createSubscription();
        if (expandableSubscription != null && !LogUtils.isEmpty(key)) {
            Key realKey = expandableSubscription.keyFromString(key);
            if (expand) {
                expandableSubscription.updateAndSubscribe(realKey, param);
            } else {
                expandableSubscription.unsubscribe(realKey, async);
            }
        } else {
            LogUtils.logFailure("Row expand while subscription or key not defined!");
        }
    }

    public void applyExpanderUpdate(final Selectable data, final List<RowType> rows, final ActivityHost activity) {
        // The location is read when the runnable runs, not when it is posted. Data attaches only
        // if that row is still expanded and the data matches the row's value; logging happens only
        // while login is pending.
        activity.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                StatusCode loc = expandedLocation;
                if (loc != null) {
                    RowType row = findRowAt(loc, rows);

                    if (row != null && row.isExpanded() && data.matches(row.getValue())) {
                        row.setData(data);

                        onRowChanged(row);
                        if (TradingControl.isLoginPending()) LogUtils.logValue("Expander updated" + data.getKey(), true);
                    } else {
                        if (TradingControl.isLoginPending()) {
                            LogUtils.logVerbose("Failed to apply expander data ROW not found! loc" + loc + data.getKey());
                        }
                    }
                } else {
                    if (TradingControl.isLoginPending())
                        LogUtils.logVerbose("Expand logic ignore update loc == null!" + data.getLabel());
                }

            }
        });
    }

    public static boolean isCustomController(TableAdapterBase<? extends Row, ?, ?> controller) {
        // The NULL and NULL_LOGIC names are the same object as EMPTY, so they count as no
        // controller too.
        return controller != null && controller != EMPTY;
    }

    /**
     * Written by applyFilter and only read back through getSavedFilter.
     */
    private String savedFilter;

    public CellHolder createExpandCell(View convertView, int columnIdx) {
        return createCell(convertView, columnIdx);
    }

    public CellHolder createExpandHolder(View convertView, RowType rowData) {
        return createRowCell(convertView, rowData);
    }

    public boolean expand(int rowIdx, List<RowType> rows) {
        return expandRow(rowIdx, rows);
    }

    public boolean expandAt(int rowIdx, List<RowType> rows) {
        return expandRow(rowIdx, rows);
    }

    /**
     * Expands again the row that was expanded, wherever it now sits, then calls back.
     */
    public void expand(Callback callback, List<RowType> rows, ActivityHost host) {
        // The host is not used; the callback runs after the expansion is found again.
        relocateExpansion(rows);
        if (callback != null) {
            callback.onAction();
        }
    }

    /**
     * A row can be expanded when it is no aux (selected) row and has a caption to key it.
     */
    public boolean isExpandable(int rowIdx, List<RowType> rows) {
        // The range and aux checks come first, so hasNonEmptyText is only reached for a valid,
        // non-aux index.
        return rowIdx >= 0 && rowIdx < rows.size() && !rows.get(rowIdx).isSelected() && hasNonEmptyText(rowIdx, rows);
    }

    public RowType getExpanded(List<RowType> rows) {
        return getExpandedRowFor(rows);
    }

    public RowType findRowIn(List<RowType> rows) {
        return getExpandedRowFor(rows);
    }

    /**
     * New rows: the expanded one is looked up in them.
     */
    public void applyRows(List<RowType> rows) {
        restoreExpandedLocation(rows);
    }

    public void refresh(List<RowType> rows) {
        restoreExpandedLocation(rows);
    }

    public void setItems(List<RowType> rows) {
        restoreExpandedLocation(rows);
    }

    /**
     * The rows changed order or content: the expanded row is found again by its caption.
     */
    public void onRowsUpdated(List<RowType> rows) {
        relocateExpansion(rows);
    }

    /**
     * The search text is not used here, nor by applySearch.
     */
    public void search(String text, List<RowType> rows) {
        relocateExpansion(rows);
    }

    public void applySearch(String text, List<RowType> rows) {
        relocateExpansion(rows);
    }

    /**
     * Regrouping the rows collapses the expanded one.
     */
    public void applyGrouping(List<RowType> rows, String searchText, int groupLevel) {
        // The search text and group level are not used.
        reapplyExpansion(rows);
    }

    public String getSavedFilter() {
        return savedFilter;
    }

    /**
     * Keeps the filter for the next time the rows are set, and finds the expanded row again.
     */
    public void applyFilter(String filter, List<RowType> rows) {
        savedFilter = filter;
        relocateExpansion(rows);
    }

    public void applySettings(Selectable data, List<RowType> rows, ActivityHost activity) {
        applyExpanderUpdate(data, rows, activity);
    }

    public void applySelection(Selectable data, List<RowType> rows, ActivityHost activity) {
        applyExpanderUpdate(data, rows, activity);
    }

    /**
     * Expands the row whose caption is the key; the column does not change which row it is.
     */
    public void selectByKey(List<RowType> rows, String key, int column) {
        // Expands the first row whose caption equals the key, without forcing; no match does
        // nothing.
        for (int idx = 0; idx < rows.size(); idx++) {
            if (LogUtils.areEqual(rows.get(idx).getCaption(), key)) {
                expandRow(idx, rows);
                break;
            }
        }
    }

    /**
     * The saved index is passed as the expected position, so an unmoved row takes the fast path in
     * updateExpansion.
     */
    private void relocateExpansion(List<RowType> rows) {
        String key = getExpandedKey();
        if (key != null) {
            updateExpansion(rows, key, expandedLocation.getCode());
        }
    }
}
