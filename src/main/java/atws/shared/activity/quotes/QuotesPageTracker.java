/*
 * Keeps the ordered list of quote pages and the current page index, backed by the watchlist
 * storage from WatchlistSyncHelper. Pages are read from the store at construction and on reload.
 * storeIfChanged writes them back only when the page list is dirty or some page has pending
 * changes. The current index lives in the store's version slot and is saved on every store and
 * every page selection. MAX_PAGES caps the page count and QuotePage.MAX_ROWS caps each page's
 * quotes. Many public methods are second names that delegate to the core ones.
 */
package atws.shared.activity.quotes;

import app.DirtyList;
import app.LogUtils;
import app.quote.QuotePersistentItem;
import atws.shared.AppResources.StringRes;
import atws.shared.activity.watchlistsync.WatchlistSyncHelper;
import atws.shared.lang.ResourceLookup;
import atws.shared.persistent.CommonPersistentStorage;
import atws.shared.persistent.WatchlistPersistentItem;
import atws.shared.ui.table.BaseLayoutManager;
import atws.shared.ui.table.Predicate;
import atws.shared.watchlist.WatchlistStorage;

import java.util.List;

/**
 * Keeps track of the quote pages and stores them.
 */
public class QuotesPageTracker {

    /**
     * The page cap checked by addPage, canAddPage, selectPage and indexOfQuote.
     */
    public static int MAX_PAGES = 50;

    /**
     * Its dirty flag, together with each page's pending state, decides whether storeIfChanged
     * writes anything.
     */
    private final DirtyList<QuotePage> pages;
    private int currentIndex;

    private final CommonPersistentStorage store;

    public QuotesPageTracker() {
        pages = new DirtyList<QuotePage>();
        currentIndex = 0;
        // The store must be set before loadPages, which reads from getStore().
        store = WatchlistSyncHelper.getStorage();
        // If the store holds no pages, addPage(null) creates one default-named page and stores it,
        // saving index 0; the current index is then restored from the store.
        loadPages();
        if (pages.isEmpty()) {
            addPage(null);
        }
        clampCurrentIndex();
    }

    public List<QuotePage> getPages() {
        return pages;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public int getPageCount() {
        return pages.size();
    }

    public QuotePage getCurrentPage() {
        return pages.get(currentIndex);
    }

    public QuotePage getPage(int index) {
        // Returns null for an index at or past the end of the list.
        return index < getPageCount() ? pages.get(index) : null;
    }

    public QuotePage getLastPage() {
        return pages.get(getPageCount() - 1);
    }

    public boolean hasNext() {
        return getCurrentIndex() < getPageCount() - 1;
    }

    public boolean hasPrevious() {
        return getCurrentIndex() > 0;
    }

    public QuotePage getSelectedPage() {
        return getCurrentPage();
    }

    /**
     * The page a single-page view shows: the current one.
     */
    public QuotePage getDefaultPage() {
        return getCurrentPage();
    }

    public int getCurrentPageIndex() {
        return getCurrentIndex();
    }

    /**
     * Makes the page at the index current and saves the index; the index must be in range.
     */
    public void setCurrentIndex(int index) {
        currentIndex = index;
        saveCurrentIndex();
    }

    public boolean hasNextPage() {
        return hasNext();
    }

    public boolean hasPreviousPage() {
        return hasPrevious();
    }

    /**
     * A page can be added under the name while the page limit is not reached and no page has it.
     */
    public boolean canAddPage(String name) {
        // With 50 pages this is false for any name; below that it is false only when some page
        // already has the name.
        return pages.size() < MAX_PAGES && isNameFree(name);
    }

    public boolean canRenamePage(String name) {
        return isNameFreeExceptCurrent(name);
    }

    public void setCurrentPageName(String name) {
        renameCurrentPage(name);
    }

    public int indexOf(String pageName) {
        return indexOfPage(pageName);
    }

    /**
     * @return the title the page is shown with
     */
    public String pageNameOf(QuotePage page) {
        return getPageTitle(page);
    }

    /**
     * @return the index of the page shown with the title, -1 when none is
     */
    public int indexOfPageName(String title) {
        for (int i = 0; i < pages.size(); i++) {
            // Compares against the displayed title, so an unnamed first page is found by the
            // QUOTES text.
            if (LogUtils.isSame(title, getPageTitle(pages.get(i)))) {
                return i;
            }
        }
        return -1;
    }

    public int pageIndexForQuote(QuotePersistentItem quote) {
        return indexOfQuote(quote);
    }

    public void reload(boolean ensureFreeRow) {
        reloadPages(ensureFreeRow);
    }

    public static boolean contains(QuotePage page, QuotePersistentItem quote) {
        return containsQuote(page, quote);
    }

    public boolean isStorageEnabled() {
        return true;
    }

    protected CommonPersistentStorage getStore() {
        return store;
    }

    public static String getDefaultPageName() {
        // The QUOTES text followed by " - "; getPageName appends a number to it.
        return ResourceLookup.getString(StringRes.QUOTES) + " - ";
    }

    public static String getPageName(int index) {
        // Index 0 gets the plain QUOTES text; index 1 and above gets the default prefix plus the
        // index, so index 2 gives the prefix followed by 2.
        return index >= 1 ? getDefaultPageName() + index : ResourceLookup.getString(StringRes.QUOTES);
    }

    private void clampCurrentIndex() {
        // The version slot holds the last saved index, and it is bounded to the page range. A
        // stored 7 with 3 pages gives 2, and with no pages the bound of -1 is raised to 0.
        currentIndex = Math.max(0, Math.min(pages.size() - 1, getStore().getVersion()));
    }

    public boolean addPage(String pageName) {
        boolean success = false;
        if (pages.size() < MAX_PAGES) {
            // An empty name is replaced by getPageName of the current count, so with 2 pages the
            // new page gets the prefix followed by 2.
            QuotePage page = new QuotePage(LogUtils.isEmptyText(pageName) ? getPageName(getPageCount()) : pageName, false);
            pages.add(page);
            // The new page becomes current, and storeIfChanged saves both the pages and that
            // index.
            currentIndex = pages.size() - 1;
            storeIfChanged();
            success = true;
        }
        return success;
    }

    public int indexOfQuote(final QuotePersistentItem quote) {
        int pageIndex;
        // The search starts at the current page, not at page 0; the first page from there on that
        // can take the quote wins.
        for (pageIndex = currentIndex; pageIndex < pages.size(); pageIndex++) {
            if (pages.get(pageIndex).canAddQuote(quote)) {
                return pageIndex;
            }
        }
        // After a full scan pageIndex equals the page count. -1 means another page could still be
        // added, and -2 means MAX_PAGES pages exist; for example, 3 full pages give -1 and 50 full
        // pages give -2.
        return pageIndex < MAX_PAGES ? -1 : -2;
    }

    public String getPageTitle(QuotePage page) {
        int i = pages.indexOf(page);
        // A non-empty name wins; otherwise the title follows the page's position, as in
        // getPageName.
        return LogUtils.isNotEmpty(page.getName()) ? page.getName() : (i == 0) ? ResourceLookup.getString(StringRes.QUOTES) : getDefaultPageName() + String.valueOf(i);
    }

    public final void storeIfChanged() {
        if (isStorageEnabled()) {
            CommonPersistentStorage store = getStore();
            if (hasChanges(pages)) {
                DirtyList<WatchlistPersistentItem> app_pages = toPersistentItems(new DirtyList<QuotePage>(pages));
                store.saveItems(app_pages, null);
                // clearDirty(true) resets only the list's dirty flag. The pages' own loading and
                // row flags stay set, so a page that was pending still counts as changed on the
                // next call.
                clearDirty(true);
            } else if (LogUtils.isRecording()) {
                LogUtils.logMessage("QuotesPageTracker.store: skipped since NO change found");
            }
            // The index is saved even when the pages were not written.
            saveCurrentIndex();
        }
    }

    public void saveCurrentIndex() {
        if (isStorageEnabled()) {
            getStore().setVersion(currentIndex);
        }
    }

    private void clearDirty(boolean keepPagesIntact) {
        pages.clearDirty();
        // With false, each page's finishLoading also runs; loadPages relies on this so that
        // freshly read pages are not pending.
        if (!keepPagesIntact) {
            for (QuotePage page : pages) {
                page.finishLoading();
            }
        }
    }

    private static boolean hasChanges(DirtyList<QuotePage> pages) {
        boolean result = false;
        // The list's own dirty flag is checked first; only when it is clean are the pages scanned,
        // stopping at the first pending one.
        if (pages.isDirty()) {
            result = true;
        } else {
            for (QuotePage page : pages) {
                if (page.hasPendingChanges()) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    protected void loadPages() {
        List<WatchlistPersistentItem> appPages = getStore().getItems();
        for (WatchlistPersistentItem appPage : appPages) {
            pages.add(new QuotePage(appPage));
        }
        // Freshly read pages have loading set by their constructor's setTemporary call; clearing
        // it here means the next storeIfChanged writes nothing unless something changes.
        clearDirty(false);
    }

    public QuotePage selectPage(int index) {
        // Accepts 0 up to the page count inclusive, and below MAX_PAGES; any other value throws
        // IllegalArgumentException. Passing the count appends an empty-named page whose layout is
        // found by name, and only the index is saved, not the new page.
        if (index < MAX_PAGES && index >= 0 && index <= pages.size()) {
            if (index == pages.size()) {
                pages.add(new QuotePage("", false, false));
            }
            currentIndex = index;
            saveCurrentIndex();
            return pages.get(currentIndex);
        } else {
            throw new IllegalArgumentException("QuotesPageTracker: attempt to set illegal pageIndex=" + index + "; pageCount=" + pages.size());
        }
    }

    public boolean addDefaultPage() {
        // addPage makes the new page current, so the earlier index is kept here to be restored
        // afterwards.
        int currentPageIndex = currentIndex;
        boolean result = addPage(getPageName(getPageCount()));
        if (!result) {
            return false;
        } else {
            QuotePage page = getLastPage();
            // The layout is looked up again by name through the manager, replacing the by-type
            // layout that the QuotePage constructor chose.
            page.setLayout(BaseLayoutManager.getInstance().findLayout("WATCHLIST", page.getName()));
            // addPage has already saved the new last index, so the restored index is saved again
            // here.
            currentIndex = currentPageIndex;
            saveCurrentIndex();
            return true;
        }
    }

    public boolean addNamedPage(String pageName) {
        int currentPageIndex = currentIndex;
        boolean result = addPage(pageName);
        if (!result) {
            return false;
        } else {
            QuotePage page = getLastPage();
            page.setName(pageName);
            page.setLayout(BaseLayoutManager.getInstance().findLayout("WATCHLIST", pageName));
            currentIndex = currentPageIndex;
            saveCurrentIndex();
            return true;
        }
    }

    public int countQuotes() {
        int count = 0;
        for (QuotePage page : pages) {
            // Sums the rows of every page, the placeholder-free instrument counts.
            count += page.getRows().size();
        }
        return count;
    }

    public void resetPages() {
        pages.clear();
        // After the clear, addPage leaves a single page named by getPageName(0), the plain QUOTES
        // text, which is made current and stored.
        addPage(null);
    }

    public int indexOfPage(String watchlistName) {
        int index = -1;
        for (int i = 0; i < pages.size(); i++) {
            // An exact, case-sensitive match on the stored name; unlike indexOfPageName, it
            // ignores the displayed titles.
            if (pages.get(i).getName().equals(watchlistName)) {
                index = i;
                break;
            }
        }
        return index;
    }

    public static void addQuote(final QuotePage page, final QuotePersistentItem quote) {
        page.addQuote(quote);
    }

    /**
     * Check if the quotes page already contains given quote.
     */
    public static boolean containsQuote(final QuotePage page, final QuotePersistentItem elem) {
        return indexOfQuoteOnPage(page, elem) != -1;
    }

    public static int indexOfQuoteOnPage(final QuotePage page, final QuotePersistentItem quote) {
        return page.indexOf(new Predicate<QuotePersistentItem>() {
            @Override
            public boolean test(QuotePersistentItem elem) {
                return LogUtils.isSame(elem.getConIdEx(), quote.getConIdEx());
            }
        });
    }

    /**
     * The stored pages changed (a sync, a watchlist snapshot): the pages are read again from the
     * store, as the fragment's own refreshes do with reload(false).
     */
    public void applyRefresh(boolean timeElapsed) {
        reloadPages(false);
    }

    public void renameCurrentPage(String name) {
        // setTemporary(true) clears synced and sets loading on the page, which makes hasChanges
        // true so that storeIfChanged writes it.
        final QuotePage curPage = getCurrentPage();
        curPage.setName(name);
        curPage.setTemporary(true);
        storeIfChanged();
    }

    public static boolean removeQuote(QuotePage page, QuotePersistentItem trToAdd) {
        return page.removeQuote(trToAdd);
    }

    /** Stores a copy of the library page as the user's own watchlist. */
    public static void convertDefaultPage(QuotePage page, final Runnable onComplete) {
        WatchlistStorage.addWatchlistFromLibrary(page, onComplete);
    }

    private static DirtyList<WatchlistPersistentItem> toPersistentItems(DirtyList<QuotePage> pages) {
        DirtyList<WatchlistPersistentItem> items = new DirtyList<WatchlistPersistentItem>();
        for (QuotePage page : pages) {
            if (page.getRows().isEmpty()) {
            }
            items.add(new WatchlistPersistentItem(page));
        }
        // The items list takes over the page list's dirty flag.
        items.setDirty(pages.isDirty());
        return items;
    }

    /**
     * Check if there is no other quotes page than the current one with given name.
     */
    public boolean isNameFreeExceptCurrent(String name) {
        boolean result = true;
        QuotePage currentPage = getCurrentPage();
        for (QuotePage page : pages) {
            // The identity check skips the current page, so renaming it to its own name is
            // allowed.
            if (currentPage != page && LogUtils.isSame(name, page.getName())) {
                result = false;
                break;
            }
        }
        return result;
    }

    /**
     * Check if there is no quotes page with given name.
     */
    public boolean isNameFree(String name) {
        boolean result = true;
        for (QuotePage page : pages) {
            // Uses equalsIgnoreEmpty here, while isNameFreeExceptCurrent uses isSame.
            if (LogUtils.equalsIgnoreEmpty(name, page.getName())) {
                result = false;
                break;
            }
        }
        return result;
    }

    /**
     * Reload quote pages
     *
     * @param ensureFreeRow if true and last quote page is not empty, add an empty quote page.
     */
    public void reloadPages(boolean ensureFreeRow) {
        // The pages are replaced wholesale from the store, so in-memory changes not yet stored are
        // dropped.
        pages.clear();
        loadPages();
        if (pages.isEmpty()) {
            addDefaultPage();
        }

        if (ensureFreeRow) {
            // With ensureFreeRow, the first page becomes current, and a default page is appended
            // when the last page has any rows; one page holding 4 quotes yields two pages.
            // addDefaultPage restores index 0 and saves it.
            currentIndex = 0;
            QuotePage lastPage = getLastPage();
            if (lastPage.getRows().size() > 0) {
                addDefaultPage();
            }
        } else {
            // Otherwise the saved index is restored and bounded to the reloaded pages.
            clampCurrentIndex();
        }
    }
}
