/*
 * Keeps the ordered list of option-chain pages, one per expiry, together with a map from expiry to
 * list position and the index of the current page. load disposes the old pages, then builds one
 * page per expiry and pairs it with the symbol key at the same index. reset disposes the pages and
 * clears the loaded flag. The remaining methods pass one call on to every page, or select a page
 * by index or by key.
 */
package atws.shared.activity.optionchain;

import app.LogUtils;
import app.StringVector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A helper class which controls the set of OptionChainPages.
 * Each page is identified with a unique string key.
 */
public class OptionChainPageTracker {

    private final List<OptionChainPage> pages = new ArrayList<OptionChainPage>();
    /**
     * Maps each expiry to its index in pages; a repeated expiry maps to its last position.
     */
    private final Map<String, Integer> pageIndexByKey = new HashMap<String, Integer>();
    /**
     * Set back to 0 on every clear, so after an empty load getCurrentPage throws
     * IndexOutOfBoundsException.
     */
    private int currentIndex = 0;
    private boolean loaded;

    public List<OptionChainPage> getPages() {
        return pages;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void setBusy(boolean flag) {
        for (OptionChainPage rowsPage : pages) {
            rowsPage.setBusy(flag);
        }
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** The index of the selected page; the same as getCurrentIndex. */
    public int getSelectedIndex() {
        return currentIndex;
    }

    /** Pages are keyed by expiry, so an expiry has a page once the tracker loaded it. */
    public boolean hasExpiry(String expiry) {
        return hasPage(expiry);
    }

    public OptionChainPage getCurrentPage() {
        return pages.get(currentIndex);
    }

    /**
     * Rejects any index outside 0..size-1 and leaves the current page unchanged.
     */
    public OptionChainPage selectPage(int index) {
        if (index < 0 || index >= pages.size()) {
            throw new IllegalArgumentException("QuotesPageTracker: attempt to set illegal pageIndex=" + index + "; pageCount=" + pages.size());
        }
        currentIndex = index;
        return pages.get(currentIndex);
    }

    public int selectPageByKey(String key) {
        selectPage(indexOf(key));
        return currentIndex;
    }

    /**
     * The key must be a loaded expiry: a missing key yields null, and unboxing it throws
     * NullPointerException.
     */
    public int indexOf(String key) {
        return pageIndexByKey.get(key);
    }

    /**
     * symbolKeys, when non-null, needs at least as many entries as expiries. loaded becomes true
     * even when there are no expiries.
     */
    public void load(StringVector expiries, StringVector symbolKeys) {
        clearPages();
        loaded = true;

        for (int i = 0, size = expiries.size(); i < size; i++) {
            final String expiry = expiries.getString(i);
            final String symbol = (symbolKeys != null) ? symbolKeys.getString(i) : null;

            final OptionChainPage rowsPage = new OptionChainPage(expiry, symbol);
            pages.add(rowsPage);
            pageIndexByKey.put(expiry, i);
        }
    }

    public void refresh() {
        for (OptionChainPage rowsPage : pages) {
            rowsPage.refreshView();
        }
    }

    public void detachViews() {
        for (OptionChainPage it : pages) {
            it.detachView();
        }
    }

    public void resetAllRequests() {
        for (OptionChainPage it : pages) {
            it.resetRequests();
        }
    }

    public void reset() {
        clearPages();
        loaded = false;
    }

    /**
     * Each page is disposed first, so it leaves its market record and releases its view before the
     * list is emptied.
     */
    private void clearPages() {
        for (OptionChainPage it : pages) {
            it.dispose();
        }
        pages.clear();
        pageIndexByKey.clear();
        currentIndex = 0;
    }

    /**
     * Only logs the call and asks every page's view to notify its adapters.
     */
    public void disallowStkLeg() {
        LogUtils.logMessage("disallowStkLeg");
        for (OptionChainPage page : pages) {
            page.redraw();
        }
    }

    public boolean hasPage(String pageKey) {
        return pageIndexByKey.containsKey(pageKey);
    }
}
