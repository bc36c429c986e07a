/*
 * Holds one watchlist page: its name, its instruments list, its sync and temporary flags, a
 * status, an extra parcelable and a column layout. A page is built either from a stored watchlist
 * item, taking its name, instruments, sync state, id, hash and read-only flag, or fresh with an
 * empty list. Pending changes combine an atomic loading flag with the list's dirty flag. Every
 * mutating method clears the synced flag, and finishLoading resets both pending markers. Several
 * getters are second names for the same fields.
 */
package atws.shared.activity.quotes;

import android.os.Parcelable;

import app.DirtyList;
import app.LogUtils;
import app.quote.QuotePersistentItem;
import atws.shared.persistent.WatchlistPersistentItem;
import atws.shared.ui.table.BaseLayoutManager;
import atws.shared.ui.table.ColumnLayout;
import atws.shared.ui.table.LayoutType;
import atws.shared.ui.table.Predicate;
import com.connection.util.BaseUtils;
import com.connection.util.StatusCode;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * QuotePage class holds the data of one page, like its name,
 * quotes, layout and extras
 */
public class QuotePage {

    /**
     * The row limit checked by canAddQuote; it is public and not final, so it can be changed at
     * run time.
     */
    public static int MAX_ROWS = 250;

    private String name;
    private final DirtyList<QuotePersistentItem> rows;
    private boolean temporary;
    private boolean synced;
    private StatusCode dataSource = null;
    private Parcelable extra = null;
    private ColumnLayout layout;

    private String id;
    private String label;
    private final boolean locked;

    /**
     * Set by startLoading and by every setTemporary call, cleared by finishLoading, and read by
     * hasPendingChanges, isLoading and isLoaded.
     */
    private final AtomicBoolean loading = new AtomicBoolean();

    public QuotePage(WatchlistPersistentItem item) {
        name = item.getName();
        rows = item.getInstruments();
        synced = item.isSynced();
        id = item.getId();
        label = item.getHash();
        locked = item.isReadOnly();

        // setTemporary also sets loading, so a page built here reports pending changes until
        // finishLoading runs; QuotesPageTracker.loadPages does that through clearDirty(false).
        setTemporary(item.isTemporary());
        String namePart = item.getRawId();
        // The layout is looked up by the raw id, or by the page name when the raw id is empty.
        if (LogUtils.isEmptyText(namePart)) {
            namePart = name;
        }
        layout = BaseLayoutManager.getInstance().findLayout("WATCHLIST", namePart);
    }

    public QuotePage(String name, boolean temporary) {
        this(name, temporary, true);
    }

    public QuotePage(String name, boolean temporary, boolean layoutByType) {
        this(name, temporary, layoutByType, null, null, false);
    }

    public QuotePage(String name, boolean temporary, boolean layoutByType, String id, String label, boolean locked) {
        this.name = name;
        rows = new DirtyList<QuotePersistentItem>(true);
        this.temporary = temporary;
        BaseLayoutManager mgr = BaseLayoutManager.getInstance();
        // With layoutByType the layout is found through LayoutType; otherwise the manager looks it
        // up by name. Both use the WATCHLIST key.
        if (layoutByType) {
            layout = LayoutType.forId("WATCHLIST").findLayout(name);
        } else {
            layout = mgr.findLayout("WATCHLIST", name);
        }

        this.id = id;
        this.label = label;
        this.locked = locked;
    }

    public String getName() {
        return name;
    }

    public DirtyList<QuotePersistentItem> getRows() {
        return rows;
    }

    public boolean isTemporary() {
        return temporary;
    }

    public boolean isSynced() {
        return synced;
    }

    public StatusCode getDataSource() {
        return dataSource;
    }

    public Parcelable getExtra() {
        return extra;
    }

    public ColumnLayout getLayout() {
        return layout;
    }

    public String getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public boolean isLocked() {
        return locked;
    }

    public void finishLoading() {
        // Clearing the list's dirty flag and the loading flag keeps hasPendingChanges false until
        // the next change.
        rows.clearDirty();
        loading.set(false);
    }

    public boolean hasPendingChanges() {
        // True while loading, or when the rows list is dirty.
        return loading.get() || rows.isDirty();
    }

    public boolean isLoading() {
        return loading.get();
    }

    public void setName(String newname) {
        this.name = newname;
    }

    public void setTemporary(boolean temporary) {
        this.temporary = temporary;
        // Only a true value clears synced, but loading is set in every case, so any call leaves
        // the page pending.
        if (temporary) {
            markUnsaved();
        }
        loading.set(true);
    }

    public void setDataSource(StatusCode dataSource) {
        this.dataSource = dataSource;
    }

    public void setExtra(Parcelable extra) {
        this.extra = extra;
    }

    public void setLayout(ColumnLayout layout) {
        this.layout = layout;
    }

    public void startLoading() {
        loading.set(true);
    }

    public void insertQuote(QuotePersistentItem elem, int index) {
        // Valid positions run from 0 to size inclusive. Any other index appends the item and logs
        // a failure; for example, with size 3 and index 5 the item lands at position 3.
        if (index <= rows.size() && index >= 0) {
            rows.add(index, elem);
        } else {
            rows.add(elem);
            LogUtils.logFailure(String.format("QuotePage: error during added row's index=%s calculation, " +
                    "list size=%s", index, rows.size()));
        }
        markUnsaved();
    }

    public void addQuote(QuotePersistentItem elem) {
        rows.add(elem);
        markUnsaved();
    }

    public void clearQuotes() {
        rows.clear();
        markUnsaved();
    }

    public boolean removeQuote(final QuotePersistentItem elem) {
        boolean removed = true;
        // Matching uses the contract id alone, only the first match is removed, and the method
        // returns false when nothing matches.
        int index = indexOf(new Predicate<QuotePersistentItem>() {
            @Override
            public boolean test(QuotePersistentItem row) {
                return LogUtils.isSame(row.getConIdEx(), elem.getConIdEx());
            }
        });
        if (index != -1) {
            rows.remove(index);
            markUnsaved();
        } else {
            removed = false;
        }
        return removed;
    }

    /**
     * Scans in list order and returns the first index the predicate accepts, or -1.
     */
    public int indexOf(Predicate<QuotePersistentItem> predicate) {
        int index = -1;
        for (int i = 0; i < rows.size(); i++) {
            if (predicate.test(rows.get(i))) {
                index = i;
                break;
            }
        }
        return index;
    }

    public boolean canAddQuote(final QuotePersistentItem quote) {
        // At or above MAX_ROWS a quote is accepted only when an entry with the same contract id
        // and exchange already exists. A full 250-row page accepts a quote it already holds and
        // refuses a new one. Below the limit every quote is accepted, duplicates included.
        if (rows.size() >= MAX_ROWS) {
            for (QuotePersistentItem row : rows) {
                if (LogUtils.isSame(quote.getConIdEx(), row.getConIdEx())
                        && LogUtils.isSame(quote.getExchangeName(), row.getExchangeName())) {
                    return true;
                }
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Same rows as getRows: the watchlist's instruments.
     */
    public DirtyList<QuotePersistentItem> getItems() {
        return rows;
    }

    public DirtyList<QuotePersistentItem> getInstruments() {
        return rows;
    }

    /**
     * @return the server watchlist id, null for a local page
     */
    public String getWatchlistId() {
        return id;
    }

    /**
     * The watchlist hash is stored in the label slot of the persistent item.
     */
    public String getHash() {
        return label;
    }

    public boolean hasLabel() {
        return LogUtils.isNotEmptyText(label);
    }

    public boolean isReadOnly() {
        return locked;
    }

    /** A library (read-only) watchlist shown as is, until the user takes a copy of it. */
    public boolean isDefault() {
        return locked;
    }

    public boolean isLoaded() {
        return !loading.get();
    }

    public StatusCode getStatus() {
        return dataSource;
    }

    /**
     * The saved list scroll state travels as the page's extra parcelable.
     */
    public Parcelable getScrollState() {
        return extra;
    }

    public void setScrollState(Parcelable state) {
        extra = state;
    }

    public void clear() {
        clearQuotes();
    }

    /**
     * The page was stored: it has no pending changes left.
     */
    public void markAsSaved() {
        finishLoading();
    }

    /**
     * The rows were changed in place: the page has pending changes and is no longer in sync.
     */
    public void notifyChanged() {
        // Marking the list dirty makes hasPendingChanges true, so the tracker's next
        // storeIfChanged writes this page.
        rows.setDirty(true);
        markUnsaved();
    }

    /**
     * The only place that clears synced after construction; no method here sets it back to true.
     */
    private void markUnsaved() {
        this.synced = false;
    }

    public String[] getQuoteSymbols() {
        final DirtyList<QuotePersistentItem> rows = getRows();
        // One symbol per row, in row order, taken from uniqueId.
        final String[] symbols = new String[rows.size()];
        int i = 0;
        for (QuotePersistentItem row : rows) {
            symbols[i++] = row.uniqueId();
        }
        return symbols;
    }

    @Override
    public String toString() {
        // The id part is included only when the id is not empty.
        return "QuotePage [name=" + name + (BaseUtils.isNotEmpty(id) ? ", id" + id : "") + "]";
    }
}
