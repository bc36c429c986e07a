/*
 * Holds one watchlist as a PropertyMap of numbered fields plus a separate DirtyList of
 * instruments, and converts it to and from text. The instrument list lives outside the map: it is
 * parsed from field 2 when an item is built from text, and written back into field 2 only when
 * serialize runs. Separators are runs of PropertyMap.DEFAULT_SEPARATOR: two between instruments,
 * three between fields of one item, four between whole items. updateFrom merges another copy's
 * values into this one and reports whether anything changed.
 */
package atws.shared.persistent;

import app.DirtyList;
import app.LogUtils;
import app.StringUtils;
import atws.shared.activity.quotes.QuotePage;
import com.connection.util.FieldTokenizer;
import contract.ComboContract;
import app.quote.QuotePersistentItem;
import properties.PropertyMap;
import properties.TextSerializable;
import watchlist.WatchlistItem;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class WatchlistPersistentItem implements TextSerializable, WatchlistItem {
    public static final String ITEM_KEY = StringUtils.concat(PropertyMap.DEFAULT_SEPARATOR, PropertyMap.DEFAULT_SEPARATOR);

    /**
     * LIST_KEY (three copies) separates the fields of one item through getSeparator;
     * LIST_SERIAL_KEY (four copies) separates whole items in serializeList and deserializeList.
     */
    private static final String LIST_KEY = StringUtils.concat(ITEM_KEY, PropertyMap.DEFAULT_SEPARATOR);
    private static final String LIST_SERIAL_KEY = StringUtils.concat(LIST_KEY, PropertyMap.DEFAULT_SEPARATOR);

    private final PropertyMap storage;
    /**
     * Kept apart from storage until serialize copies it into field 2; DirtyList records whether it
     * was changed since the last clearDirty.
     */
    private DirtyList<QuotePersistentItem> instruments;

    @Override
    public List getEntries() {
        return getInstruments();
    }

    private static class PersistentItemStorage extends PropertyMap {
        private PersistentItemStorage(String dataStr) {
            super(dataStr);
        }

        PersistentItemStorage() {
        }

        @Override
        protected String getSeparator() {
            return LIST_KEY;
        }
    }

    public WatchlistPersistentItem(QuotePage quotePage) {
        storage = new PersistentItemStorage();
        setName(quotePage.getName());
        setInstruments(new DirtyList<QuotePersistentItem>(quotePage.getInstruments()));
        setTemporary(quotePage.isTemporary());
        setSynced(quotePage.isSynced());
        setId(quotePage.getId());
        setHash(quotePage.getHash());
        setReadOnly(quotePage.isReadOnly());
        // loaded is declared further down but is already set here, because field initializers run
        // before any constructor body.
        loaded.set(quotePage.isLoaded());
    }

    public WatchlistPersistentItem(WatchlistPersistentItem page) {
        // The PropertyMap is copied from the source, so later setters on either item do not
        // change the other. The id, hash and read-only values come along with it.
        storage = new PersistentItemStorage(page.storage.serialize());
        setName(page.getName());
        setInstruments(new DirtyList<QuotePersistentItem>(page.getInstruments()));
        setTemporary(page.isTemporary());
        setSynced(page.isSynced());
        loaded.set(page.loaded.get());
    }

    /**
     * Only the instruments are parsed up front; every other field is read from storage on demand.
     * loaded starts false here, so the item is not initialized until its instruments change.
     */
    public WatchlistPersistentItem(String serializedItem) {
        storage = new PersistentItemStorage(serializedItem);
        instruments = deserializeInstruments(storage.getString(2));
    }

    private final AtomicBoolean loaded = new AtomicBoolean();

    public boolean isInitialized() {
        // True once the item is marked loaded or its instrument list has been modified; reset
        // clears both.
        return loaded.get() || instruments.isDirty();
    }

    public void reset() {
        instruments.clearDirty();
        loaded.set(false);
    }

    /**
     * Read-only items are never discardable, and neither are empty items (no instruments, no id);
     * saveQuotePages sends the discardable ones in the watchlist save request.
     */
    public boolean isDiscardable() {
        // Example: no instruments and an empty id make isEnabled true, so this returns false;
        // adding one instrument makes isEnabled false and, when not read-only, this true.
        return !isReadOnly() && !isEnabled();
    }

    @Override
    public boolean isEnabled() {
        // Returns true only when the item has no instruments and no id.
        return LogUtils.isNullOrEmpty(instruments) && LogUtils.isEmpty(getId());
    }

    public static WatchlistPersistentItem create(QuotePage quotePage) {
        WatchlistPersistentItem watchlistPersistentItem = new WatchlistPersistentItem(quotePage);
        // Drops the id, hash and read-only flag copied from the page and marks the item loaded, so
        // it counts as initialized with no id or hash.
        watchlistPersistentItem.setReadOnly(false);
        watchlistPersistentItem.setId("");
        watchlistPersistentItem.setHash("");
        watchlistPersistentItem.loaded.set(true);
        return watchlistPersistentItem;
    }

    public String getName() {
        return storage.getString(1);
    }

    public DirtyList<QuotePersistentItem> getInstruments() {
        return instruments;
    }

    public boolean isTemporary() {
        return storage.isExpanded(3);
    }

    public boolean isSynced() {
        return storage.isExpanded(4);
    }

    /**
     * Fields: 1 name, 2 instruments, 3 temporary, 4 synced, 5 id, 6 hash, 7 read-only. getRawId
     * and getId both read field 5.
     */
    public String getRawId() {
        return storage.getString(5);
    }

    public void setName(String value) {
        storage.setObject(1, value);
    }

    public void setInstruments(DirtyList<QuotePersistentItem> value) {
        instruments = value;
    }

    public void setTemporary(boolean value) {
        storage.setObject(3, value);
    }

    public void setSynced(boolean value) {
        storage.setObject(4, value);
    }

    public static DirtyList<QuotePersistentItem> deserializeInstruments(String str) {
        DirtyList<QuotePersistentItem> instruments = new DirtyList<QuotePersistentItem>();
        FieldTokenizer fieldTokenizer = new FieldTokenizer(str, ITEM_KEY);
        while (fieldTokenizer.hasMoreTokens()) {
            instruments.add(new QuotePersistentItem(fieldTokenizer.nextToken()));
        }
        // Clearing the dirty mark after parsing means freshly loaded instruments do not count as a
        // change for isInitialized.
        instruments.clearDirty();
        return instruments;
    }

    public static List<WatchlistPersistentItem> deserializeList(String str) {
        List<WatchlistPersistentItem> result;
        // Null or empty input yields null rather than an empty list, so callers must check for
        // null.
        if (LogUtils.isEmpty(str)) {
            result = null;
        } else {
            // A CopyOnWriteArrayList can be iterated while another thread modifies it without
            // ConcurrentModificationException.
            result = new CopyOnWriteArrayList<WatchlistPersistentItem>();
            FieldTokenizer fieldTokenizer = new FieldTokenizer(str, LIST_SERIAL_KEY);
            while (fieldTokenizer.hasMoreTokens()) {
                result.add(new WatchlistPersistentItem(fieldTokenizer.nextToken()));
            }
        }
        return result;
    }

    public static String serializeList(List<WatchlistPersistentItem> value) {
        return UserPersistentStorage.serializeAll(value, LIST_SERIAL_KEY);
    }

    @Override
    public String serialize() {
        // Field 2 is refreshed from the current instruments on every call; between calls the
        // stored copy may lag behind the live list.
        storage.setObject(2, UserPersistentStorage.serializeAll(instruments, ITEM_KEY));
        return storage.serialize();
    }

    @Override
    public String getId() {
        return storage.getString(5);
    }

    @Override
    public String getHash() {
        return storage.getString(6);
    }

    public boolean isReadOnly() {
        return storage.isExpanded(7);
    }

    public void setId(String str) {
        storage.setObject(5, str);
    }

    public void setHash(String str) {
        storage.setObject(6, str);
    }

    public void setReadOnly(boolean b) {
        storage.setObject(7, b);
    }

    public void rename(String newName) {
        setName(newName);
    }

    public List<ComboContract> getConids() {
        List<ComboContract> list = new ArrayList<ComboContract>();
        for (QuotePersistentItem instrument : getInstruments()) {
            list.add(instrument.getConIdEx());
        }

        return list;
    }

    @Override
    public boolean equals(Object o) {
        boolean result;
        if (this == o) {
            result = true;
        } else if (o == null || getClass() != o.getClass()) {
            result = false;
        } else {

            WatchlistPersistentItem page = (WatchlistPersistentItem) o;

            String thisId = getId();
            String thisName = getName();
            String thatId = page.getId();
            String thatName = page.getName();

            // An id decides only when both sides have one; otherwise names are compared. Example:
            // ids "A" and "B" with the same name are not equal, but id "A" against an empty id
            // with the same name is equal.
            if (LogUtils.isNotEmpty(thatId) && LogUtils.isNotEmpty(thisId)) {
                result = LogUtils.equalsIgnoreEmpty(thatId, thisId);
            } else {
                result = LogUtils.equalsIgnoreEmpty(thatName, thisName);
            }
        }

        return result;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(getName());

        String thisId = getId();
        String thisHash = getHash();

        if (LogUtils.isNotEmpty(thisId)) {
            sb.append(", ID=").append(thisId);
        }

        if (LogUtils.isNotEmpty(thisHash)) {
            sb.append(", Hash=").append(thisHash);
        }

        if (isReadOnly()) {
            sb.append(", Read-Only");
        }

        List<ComboContract> thisConids = getConids();
        if (!LogUtils.isNullOrEmpty(thisConids)) {
            sb.append(", conids").append(thisConids);
        }

        return sb.toString();
    }

    /**
     * Name and hash are applied only when the incoming value is non-empty and different, and
     * instruments only when the incoming list is non-empty. The id and read-only flag are always
     * taken from watchlist when they differ. Each applied change adds one entry to the log, and
     * the method returns true if any change was applied.
     */
    public boolean updateFrom(WatchlistPersistentItem watchlist, boolean updateHash) {
        StringBuilder logStr = new StringBuilder();

        // name is changed
        if (LogUtils.isNotEmpty(watchlist.getName()) && !LogUtils.equalsIgnoreEmpty(getName(), watchlist.getName())) {
            logStr
                    .append(String.format("Watchlist '%s' renamed to '%s'", getName(), watchlist.getName()))
                    .append(";");
            rename(watchlist.getName());
        }

        // id is changed
        if (!LogUtils.equalsNullSafe(getId(), watchlist.getId())) {
            // Unlike the name and hash, an empty incoming id does replace an existing one; the
            // failure is logged only when this item already had an id.
            String msg = String.format("Watchlist with ID=%s changed to ID=%s", getId(), watchlist.getId());
            if (LogUtils.isNotEmpty(getId())) {
                LogUtils.logFailure("QuotePagePersistentItem.updateFromCcpCloudIfNeeded:" + msg);
            }
            logStr.append(msg).append(";");
            setId(watchlist.getId());
        }

        // hash is changed
        String updatedHash = watchlist.getHash();
        String thisHash = getHash();
        if (updateHash && LogUtils.isNotEmpty(updatedHash) && !LogUtils.equalsIgnoreEmpty(updatedHash, thisHash)) {
            logStr
                    .append(String.format("Watchlist with ID=%s hash changed to =%s", getId(), updatedHash))
                    .append(";");
            setHash(updatedHash);
        }

        // instruments are changed
        DirtyList<QuotePersistentItem> updatedInstruments = watchlist.getInstruments();
        DirtyList<QuotePersistentItem> thisInstruments = getInstruments();
        // containsAll in both directions compares the lists as sets, so a difference only in order
        // or duplicates does not trigger a replace. The list is cleared and refilled in place, so
        // anyone holding the result of getInstruments sees the new contents.
        if (!LogUtils.isNullOrEmpty(updatedInstruments) && (!thisInstruments.containsAll(updatedInstruments) || !updatedInstruments.containsAll(thisInstruments))) {
            getInstruments().clear();
            getInstruments().addAll(updatedInstruments);
            logStr
                    .append(String.format("Watchlist with ID=%s instruments has been changed", getId()))
                    .append(";");
        }

        // read only flag is changed
        boolean readOnly = watchlist.isReadOnly();
        if (isReadOnly() != readOnly) {
            logStr.append(String.format("Watchlist with ID=%s read-only changed to =%s", getId(), readOnly))
                    .append(";");
            setReadOnly(readOnly);
        }

        if (logStr.length() > 0) {
            LogUtils.logValue("QuotePagePersistentItem.updateFromCcpCloudIfNeeded:" + logStr, true);
        }

        return logStr.length() > 0;
    }
}
