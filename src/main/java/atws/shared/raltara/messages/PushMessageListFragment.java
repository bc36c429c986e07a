/*
 * Table model of the push message list, kept in step with PushSubscriptionManager while shown:
 * onShow registers a listener and rebuilds all rows, and onHide unregisters it. A clear from the
 * manager rebuilds the rows and an added entry is inserted; either way the rows are then sorted
 * newest first and the view refreshed. After a rebuild, selectMessage expands the row that was
 * selected or, once on request, the latest open entry.
 */
package atws.shared.raltara.messages;

import atws.shared.AppResources.StringRes;
import atws.shared.lang.ResourceLookup;
import atws.shared.ui.table.Predicate;
import atws.shared.ui.table.ProxyTableModel;

import com.raltara.service.LogEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PushMessageListFragment extends ProxyTableModel {

    /**
     * Computed once when the class loads, with the placeholder text passed as the argument as it
     * stands.
     */
    public static final String emptyMessage = ResourceLookup.getStringWithArg(StringRes.NO_IB_PUSH_MESSAGES_AVAILABLE, "${companyName}");

    public PushMessageListFragment() {
        super(null);
    }

    @Override
    public String getEmptyMessage() {
        return emptyMessage;
    }

    private static final Comparator<PushMessageItem> newestFirst = new Comparator<PushMessageItem>() {
        public int compare(PushMessageItem p1, PushMessageItem p2) {
            // The arguments are swapped to sort by descending time: compare(11:00 entry, 10:00
            // entry) is 10:00 compared to 11:00, which is negative, so the 11:00 row comes first.
            return p1 == p2 ? 0 : p2.getMessage().getTime().compareTo(p1.getMessage().getTime());
        }
    };

    /**
     * Set when the list should open on the latest pending message. It is used once on the next
     * selectMessage that has an adapter but no selected row, then cleared.
     */
    private boolean pendingSelect;

    public void setPendingSelect(boolean pendingSelect) {
        this.pendingSelect = pendingSelect;
    }

    private final PushSubscriptionManager.Listener subscriptionListener = new PushSubscriptionManager.Listener() {
        public void onCleared() {
            reload();
        }

        public void onAdded(final LogEntry subscription) {
            // The row change is posted, like reload, rather than made inside the manager's
            // dispatch.
            post(new Runnable() {
                public void run() {
                    final PushMessageItem newRow = new PushMessageItem(subscription);
                    getRows().add(newRow);
                    // A full sort after each add keeps newest-first order wherever the new entry's
                    // time falls.
                    Collections.sort(getRows(), newestFirst);
                    refreshView();
                }
            });
        }
    };

    @SuppressWarnings("unchecked")
    private void reload() {
        post(new Runnable() {
            public void run() {
                // New rows are built before clearRows, so the list is emptied and refilled within
                // one task.
                final List<PushMessageItem> newRows = new ArrayList<PushMessageItem>();
                // getSubscriptions returns a copy, so entries added meanwhile do not disturb this
                // loop.
                for (LogEntry subscription : PushSubscriptionManager.getInstance().getSubscriptions()) {
                    newRows.add(new PushMessageItem(subscription));
                }
                clearRows();
                getRows().addAll(newRows);
                Collections.sort(getRows(), newestFirst);
                refreshView();

                // Runs after the sort and refresh so row indexes match the list as shown.
                selectMessage();
            }
        });
    }

    public void selectMessage() {
        final PushMessageAdapter messageAdapter = (PushMessageAdapter) getListener();
        // A selected row takes precedence over pendingSelect, so a reload keeps the message being
        // read expanded.
        final PushMessageItem selectedRow = messageAdapter != null ? messageAdapter.getSelectedRow() : null;
        final LogEntry message;
        if (selectedRow != null) {
            message = selectedRow.getMessage();
        } else if (pendingSelect && messageAdapter != null) {
            message = PushSubscriptionManager.getInstance().getLatestPending();
            // Cleared even when no open entry exists, so the request is not retried.
            pendingSelect = false;
        } else {
            message = null;
        }

        // messageAdapter is non-null here, since message is only set on branches that had an
        // adapter.
        if (message != null) {
            final LogEntry target = message;
            final int rowIndex = messageAdapter.indexOfRow(new Predicate<PushMessageItem>() {
                public boolean matches(final PushMessageItem item) {
                    // Rows are matched by LogEntry.equals, so the rebuilt row for the same entry
                    // is found again.
                    return item.getMessage().equals(target);
                }
            });
            // No match, for example after the entry was cleared, leaves the list as it is.
            if (rowIndex >= 0) {
                messageAdapter.refreshRows();
                messageAdapter.expandRowAt(rowIndex);
            }
        }
    }

    @Override
    public void onShow() {
        super.onShow();
        // register ignores a listener already present, so repeated onShow calls do not double
        // notifications; reload then catches up on anything missed while hidden.
        PushSubscriptionManager.getInstance().register(subscriptionListener);
        reload();
    }

    @Override
    public void onHide() {
        super.onHide();
        // While hidden no updates arrive; the next onShow reloads everything.
        PushSubscriptionManager.getInstance().unregister(subscriptionListener);
    }
}
