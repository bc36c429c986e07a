/*
 * Orders rows so that rows linked by parent ids stay grouped in a tree-like order, with each row's
 * own id taken from getBid and its parent id from getAsk. The first comparison indexes the row
 * list by id and stores on every row its chain of ancestor ids and a nesting level. Later
 * comparisons reuse that index. Rows with the same parent are ranked by compareSortKeys, and rows
 * with different parents are ranked through their ancestors.
 */
package atws.shared.ui.table.sorting;

import app.CollectionUtils;
import app.CounterSource;
import app.LogUtils;
import app.rows.Row;
import app.rows.RowList;

import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

public class HierarchyComparator<RowType extends Row> implements Comparator {

    private final List<RowType> rows;
    /**
     * Null until the first comparison builds it, and never rebuilt, so rows added to the list
     * afterwards are not in it.
     */
    private Hashtable<Long, CounterSource> indexById;

    public HierarchyComparator(List<RowType> rows) {
        this.rows = rows;
    }

    /**
     * Casts every row to CounterSource; with duplicate ids the later row replaces the earlier one
     * in the index.
     */
    private void buildIndex() {
        indexById = new Hashtable<Long, CounterSource>(rows.size());
        for (int i = 0; i < rows.size(); i++) {
            CounterSource r = (CounterSource) rows.get(i);
            indexById.put(r.getBid(), r);
        }
        computeAncestorPaths(indexById);
    }

    /**
     * Computes for every row the list of its ancestor ids, nearest parent
     * first, and its nesting level, which is capped at 2.
     */
    private static void computeAncestorPaths(Hashtable<Long, CounterSource> map) {
        if (map == null) {
            return;
        }

        RowList ancestors = new RowList(10);
        for (Enumeration<Long> iter = map.keys(); iter.hasMoreElements();) {
            CounterSource row = map.get(iter.nextElement());
            // Reset first so a row without a parent ends with level 0 and no history, whatever an
            // earlier pass set.
            row.setLevel(0);
            row.setHistory(null);

            ancestors.removeAllElements();
            // Walk up the parent chain until a parent is missing from the index.
            for (Long pid = row.getAsk(); pid != null; ) {
                // The id is added before the lookup, so a parent id that is not in the index still
                // ends the history as its last entry.
                ancestors.add(pid);
                CounterSource parent = map.get(pid);
                // Cannot find parent.
                if (parent == null) {
                    pid = null;
                } else {
                    pid = parent.getAsk();
                }
            }

            // An ancestor has been found.
            if (ancestors.size() > 0) {
                // Copy the ancestor ids, nearest parent first.
                Long[] oders = new Long[ancestors.size()];
                ancestors.toArray(oders);

                row.setHistory(oders);
                // A missing top-most id is not counted. Example: parent B, grandparent A with no
                // parent gives history [B, A] and level 2; history [P] with P missing gives level
                // 0; deeper chains still give 2.
                row.setLevel(Math.min(2, map.get(oders[oders.length - 1]) == null ? oders.length - 1 : oders.length));
            }
        }
    }

    public int compare(Object o, Object o2) {
        return compareRows((Row) o, (Row) o2);
    }

    public int compareRows(Row r1, Row r2) {
        int result = 0;

        if (null == indexById) {
            buildIndex();
        }

        CounterSource row1 = (CounterSource) r1;
        CounterSource row2 = (CounterSource) r2;

        if (!LogUtils.areEqual(row1.getBid(), row2.getBid())) {
            if (LogUtils.areEqual(row1.getAsk(), row2.getAsk())) {
                result = compareSortKeys(row1, row2);
            } else if (row1.isActive() ^ row2.isActive()) {
                // Only one of the two rows is active.
                CounterSource inactive = row1.isActive() ? row2 : row1;
                CounterSource active = row1.isActive() ? row1 : row2;

                // 1. Is the inactive row an ancestor of the active one?
                if (CollectionUtils.indexOfElement(active.getHistory(), inactive.getBid()) > -1) {
                    // The ancestor goes first: an active descendant in row1 gets 1, in row2 it
                    // gets -1.
                    result = row1.isActive() ? 1 : -1;
                }
                // 2. Otherwise compare the inactive row against the top-most
                // indexed ancestor of the active row.
                else {
                    // Ranks the inactive row against the active row's top-most indexed ancestor,
                    // so it lands beside that whole branch rather than inside it.
                    CounterSource topMostInactive = nearestIndexedAncestor(active);
                    result = compareSortKeys(inactive == row1 ? row1 : topMostInactive, inactive == row2 ? row2 : topMostInactive);
                }
            } else if (row1.isActive() && row2.isActive()) {
                Long[] history1 = row1.getHistory();
                Long[] history2 = row2.getHistory();
                Long[] longer = history1.length >= history2.length ? history1 : history2;
                Long[] shorter = (longer == history1) ? history2 : history1;

                // find the common ancestor if exists
                int i, j = -1;
                // i is the position of the first shared id in the shorter history and j its
                // position in the longer one; with none shared, i ends at shorter.length and is
                // set to -1 below.
                for (i = 0; i < shorter.length; i++) {
                    j = CollectionUtils.indexOfElement(longer, shorter[i]);
                    if (j > -1) {
                        break;
                    }
                }
                if (i == shorter.length) {
                    i = -1;
                }

                if (i > -1) { // got common ancestor
                    Long shortCondOrder;
                    // The entry just before the shared id, or the row itself when the shared id is
                    // its direct parent, is that row's branch under the common ancestor.
                    if ((i - 1) > -1) {
                        shortCondOrder = shorter[i - 1];
                    } else {
                        shortCondOrder = (shorter == history1) ? row1.getBid() : row2.getBid();
                    }

                    Long longCondOrder;
                    if ((j - 1) > -1) {
                        longCondOrder = longer[j - 1];
                    } else {
                        longCondOrder = (longer == history1) ? row1.getBid() : row2.getBid();
                    }

                    CounterSource anc1 = row1.getHistory() == shorter ? indexById.get(shortCondOrder) : indexById.get(longCondOrder);
                    CounterSource anc2 = row2.getHistory() == shorter ? indexById.get(shortCondOrder) : indexById.get(longCondOrder);

                    // Both branches are the same row when one row is an ancestor of the other.
                    // Example: row1 is B with history [A], row2 has history [B, A]; both branches
                    // resolve to B, and row1, having the shorter history, gets -1 and goes first.
                    if (anc2 == anc1) {
                        result = history1.length <= history2.length ? -1 : 1;
                    } else {
                        result = compareSortKeys(anc1, anc2);
                    }
                } else { // no common ancestor found
                    CounterSource anc1 = nearestIndexedAncestor(row1);
                    CounterSource anc2 = nearestIndexedAncestor(row2);
                    result = compareSortKeys(anc1, anc2);
                }
            }
        }

        return result;
    }

    /**
     * Comparing the pure sort keys of two rows. If the sort keys are equal, fall
     * back to the order IDs. Higher values come first.
     */
    protected int compareSortKeys(CounterSource row1, CounterSource row2) {
        // A null sort key counts as 0. Example: keys 5 and 3 give -1, so the row with 5 comes
        // first; equal keys fall back to the ids, again with the higher one first.
        long sol1 = row1.getLast() == null ? 0 : row1.getLast();
        long sol2 = row2.getLast() == null ? 0 : row2.getLast();
        if (sol1 == sol2) {
            sol1 = row1.getBid();
            sol2 = row2.getBid();
        }

        return (sol1 == sol2) ? 0 : (sol1 < sol2) ? (+1) : (-1);
    }

    /**
     * Scans the history from its far end, so it returns the top-most ancestor found in the index,
     * or the row itself when there is none. Example: history [B, A, X] with X not indexed gives A.
     */
    private CounterSource nearestIndexedAncestor(CounterSource row) {
        Long[] history = row.getHistory();
        if (null != history) {
            for (int i = history.length - 1; i > -1; i--) {
                CounterSource r = indexById.get(history[i]);
                if (null != r) {
                    return r;
                }
            }
        }
        return row;
    }
}
