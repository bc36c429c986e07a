/*
 * Keeps watchlist pages as children of a ViewFlipper, built from a TableHost and its
 * QuotesPageTracker. The constructor adds either all pages or only the default one in single-page
 * mode; each page gets a FixedColumnTableLayoutManager and its table as adapter, and its holder is
 * stored in m_pageHolders. Navigation runs from showNextPage or showPreviousPage through a
 * safeShowOtherPage variant into showOtherPageAnimated. That method asks the subclass and host for
 * the target, switches the flipper, and reaches finishSwitch either when the in-animation ends or
 * at once. m_animationRunning makes a switch requested while another is in progress get dropped.
 */
package atws.shared.ui;

import android.app.Activity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;
import android.widget.ViewFlipper;

import app.DeviceConfig;
import app.LogUtils;

import atws.shared.AppResources;
import atws.shared.activity.quotes.AbstractQuoteTable;
import atws.shared.activity.quotes.QuotePage;
import atws.shared.activity.quotes.QuotesPageTracker;
import atws.shared.lang.ResourceLookup;
import atws.shared.ui.table.FixedColumnTableLayoutManager;
import atws.shared.ui.table.OneWayScrollPaceableRecyclerView;
import atws.shared.util.Refreshable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Switches between Watchlist pages held in a ViewFlipper.
 *
 * In single page mode only one page is kept; on every switch it is replaced with a newly created one.
 */
public abstract class PageSwiper<T extends AbstractQuoteTable> implements Refreshable {

    private final Animation slideLeftIn;
    private final Animation slideLeftOut;
    private final Animation slideRightIn;
    private final Animation slideRightOut;

    /**
     * Static, so it applies to every swiper; finishSwitch clears it when a switch takes longer
     * than 2000 ms.
     */
    private static boolean animationsEnabled = true;

    private static boolean pageSwipeEnabled = true;

    public static void setAnimationsEnabled(boolean animationsEnabled) {
        PageSwiper.animationsEnabled = animationsEnabled;
    }

    public static boolean getAnimationsEnabled() {
        return animationsEnabled;
    }

    public static void setPageSwipeEnabled(boolean pageSwipeEnabled) {
        PageSwiper.pageSwipeEnabled = pageSwipeEnabled;
    }

    public static boolean getPageSwipeEnabled() {
        return pageSwipeEnabled;
    }

    /**
     * The pending end-of-animation listener. It is nulled when it fires or when a switch without
     * animation supersedes it, so a late end callback from an old animation does not finish a
     * second time.
     */
    private AnimationListenerAdapter m_animationListener;

    public static class PageIndex {
        /**
         * Negative sentinels passed instead of a concrete child index; the host's onDataUpdate
         * turns them into the real index.
         */
        public static PageIndex NEXT = new PageIndex(-1);
        public static PageIndex PREVIOUS = new PageIndex(-2);
        private final int m_value;

        public int getIndex() {
            return m_value;
        }

        public PageIndex(int value) {
            m_value = value;
        }

        @Override
        public String toString() {
            return "PageIndex{" +
                    m_value +
                    '}';
        }
    }

    /**
     * Bundles a page's table model, root view and recycler; onRefresh calls onRelease on each
     * holder, which does nothing by default.
     */
    public static class PageHolder<T> {
        private final T m_item;

        private final View m_view;

        private final OneWayScrollPaceableRecyclerView m_recycler;

        public T getItem() {
            return m_item;
        }

        public OneWayScrollPaceableRecyclerView getRecycler() {
            return m_recycler;
        }

        View getView() {
            return m_view;
        }

        public PageHolder(T item, View view, OneWayScrollPaceableRecyclerView recycler) {
            m_item = item;
            m_view = view;
            m_recycler = recycler;
        }

        public void onRelease() {}
    }

    private final TableHost<T> m_host;

    private final ViewFlipper m_flipper;

    /**
     * Set when a switch starts with an in-animation and cleared in finishSwitch, or 200 ms later
     * in single-page mode once the old view is removed.
     */
    private boolean m_animationRunning;

    /**
     * In multi-page mode the holders are added in the same order as the flipper children, so a
     * tracker index selects both.
     */
    private final List<PageHolder<T>> m_pageHolders = new ArrayList<>();

    private final boolean m_singlePage;

    public boolean getAnimationRunning() {
        return m_animationRunning;
    }

    /**
     * Updated only when animations are enabled at switch start; finishSwitch measures the switch
     * duration against it.
     */
    private long m_animationStartTime;

    protected List<PageHolder<T>> getPageHolders() {
        return m_pageHolders;
    }

    /**
     * Pages are built during construction, so the host must already be able to supply the
     * activity, the page tracker and inflated items.
     */
    public PageSwiper(TableHost<T> host, int flipperViewId, boolean singlePage) {
        m_host = host;
        Activity activity = m_host.activity();
        m_flipper = (ViewFlipper) activity.findViewById(flipperViewId);

        slideLeftIn = AnimationUtils.loadAnimation(activity, AppResources.AnimationIds.slide_left_in);
        slideLeftOut = AnimationUtils.loadAnimation(activity, AppResources.AnimationIds.slide_left_out);

        slideRightIn = AnimationUtils.loadAnimation(activity, AppResources.AnimationIds.slide_right_in);
        slideRightOut = AnimationUtils.loadAnimation(activity, AppResources.AnimationIds.slide_right_out);

        m_singlePage = singlePage;

        addInitialPages();
    }

    /**
     * Called only in single-page mode, with the outgoing view just after it has been removed from
     * the flipper.
     */
    protected void onPageViewAttached(@SuppressWarnings("UnusedParameters") View toExclude) {
    }

    private void addInitialPages() {
        QuotesPageTracker pageManager = m_host.getActivityHost();
        QuotePage defaultPage = pageManager.getDefaultPage();

        // Single-page mode starts with just the default page; otherwise every tracked page is
        // added in tracker order.
        List<QuotePage> pagesToAdd = m_singlePage ? Arrays.asList(defaultPage) : pageManager.getPages();
        addPages(pagesToAdd, defaultPage);
    }

    private void addPages(List<QuotePage> pagesToAdd, QuotePage defaultPage) {
        for (QuotePage pageToAdd : pagesToAdd) {
            addPage(pageToAdd, defaultPage);
        }
        // Shows the tracker's current page once all views are in place.
        int currentIndex = m_host.getActivityHost().getCurrentIndex();
        m_flipper.setDisplayedChild(currentIndex);
    }

    private void addPage(QuotePage pageToAdd,  QuotePage defaultPage) {
        // Compared by identity, so only the exact default page object is flagged as default.
        boolean isDefaultPage = pageToAdd == defaultPage;

        T item = m_host.inflateItem(pageToAdd, isDefaultPage);
        PageHolder<T> pageHolder = m_host.onModel(item);
        View view = pageHolder.getView();
        m_flipper.addView(view);

        OneWayScrollPaceableRecyclerView recycler = pageHolder.getRecycler();
        // The layout manager gets the max_scroll dimension and reports horizontal scrolling to the
        // recycler's own listener.
        FixedColumnTableLayoutManager layoutManager = new FixedColumnTableLayoutManager(
                m_host.activity(),
                ResourceLookup.getDimensionPixels(AppResources.DimenRes.max_scroll));
        layoutManager.setScrollListener(recycler.getHScrollListener());
        recycler.setLayoutManager(layoutManager);

        // Optimization hints
        recycler.setHasFixedSize(true);
        recycler.setDrawingCacheEnabled(true);
        recycler.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        // The inflated table model is the recycler's adapter.
        recycler.setAdapter(item);

        m_pageHolders.add(pageHolder);
    }

    public void requestFlipperFocus() {
        m_flipper.requestFocus();
    }

    public void navigate(boolean forward) {
        if (forward) {
            showNextPage();
        } else {
            showPreviousPage();
        }
    }

    protected abstract void onPageSelected(PageIndex pageIndex);

    protected abstract void onPageSelectedReverse(PageIndex pageIndex);

    public void showNextPage() {
        showNextPageAnimated(null);
    }

    public void showNextPageAnimated(final Runnable onFinish) {
        if (hasNextPage()) {
            // Forward navigation slides left and passes the PREVIOUS sentinel for the host to
            // resolve.
            safeShowOtherPage(PageIndex.PREVIOUS, onFinish);
        }
    }

    public void showPreviousPageAnimated(final Runnable onFinish) {
        if (hasPreviousPage()) {
            safeShowOtherPageReverse(PageIndex.NEXT, onFinish);
        }
    }

    protected abstract boolean hasNextPage();

    protected abstract boolean hasPreviousPage();

    public void showPreviousPage() {
        showPreviousPageAnimated(null);
    }

    /**
     * Single-page mode always uses the one holder; otherwise the tracker's index picks it.
     * Example: with 3 holders and current index 3, null is returned.
     */
    public PageHolder<T> getCurrentPageHolder() {
        PageHolder<T> result = null;
        if (m_singlePage) {
            if (m_pageHolders.size() > 0) {
                result = m_pageHolders.get(0);
            }
        } else {
            int currentIndex = m_host.getActivityHost().getCurrentIndex();
            if (m_pageHolders.size() > currentIndex) {
                result = m_pageHolders.get(currentIndex);
            }
        }
        return result;
    }

    protected void safeShowOtherPage(PageIndex pageIndex, final Runnable onFinish) {
        showOtherPageAnimated(pageIndex, slideLeftIn, slideLeftOut, onFinish);
    }

    protected void safeShowOtherPageReverse(PageIndex pageIndex, final Runnable onFinish) {
        showOtherPageAnimated(pageIndex, slideRightIn, slideRightOut, onFinish);
    }

    protected void safeShowOtherPageWithoutAnimation(PageIndex pageIndex, final Runnable onFinish) {
        showOtherPageAnimated(pageIndex, null, null, onFinish);
    }

    /**
     * Drives every page switch: it picks or nulls the animations, notifies the subclass, gets the
     * target index from the host, then shows that child or creates it in single-page mode.
     */
    private void showOtherPageAnimated(PageIndex pageIndex, Animation inAnimation, Animation outAnimation, final Runnable onFinish) {
        // A request while a switch is running is logged and dropped; its onFinish is never run.
        if (m_animationRunning) {
            LogUtils.logMessage("PageSwiper.showOtherPage() pageIndex=" + pageIndex.getIndex() + "; do not change " +
                    "page if one change is still running");
        } else {
            if (!animationsEnabled) {
                inAnimation = null;
                outAnimation = null;
            } else {
                m_animationStartTime = System.currentTimeMillis();
            }
            // Only an in-animation marks the switch as running; without one, the switch completes
            // synchronously below.
            m_animationRunning = inAnimation != null;

            // The subclass hears of the selection before the host computes the target index.
            onPageSelected(pageIndex);

            final int nextChildIndex = m_host.onDataUpdate(pageIndex);

            // The new page's view is appended after the current one and reached with showNext. The
            // old view, captured before the switch, is removed 200 ms after finishSwitch.
            if (m_singlePage) { // replace the only page with a new one
                m_pageHolders.clear();
                QuotesPageTracker manager = m_host.getActivityHost();
                // The host's index is used directly as a tracker page position, so it must lie
                // within the tracker's page list.
                QuotePage quotePage = manager.getPages().get(nextChildIndex);
                QuotePage defaultPage = manager.getDefaultPage();

                addPage(quotePage, defaultPage);

                m_flipper.setInAnimation(inAnimation);
                m_flipper.setOutAnimation(outAnimation);
                final View currentView = m_flipper.getCurrentView();
                setupAnimationEnd(inAnimation, currentView, onFinish, pageIndex);
                m_flipper.showNext();
            } else if (nextChildIndex < m_flipper.getChildCount()) {
                m_flipper.setInAnimation(inAnimation);
                m_flipper.setOutAnimation(outAnimation);
                final View currentView = m_flipper.getCurrentView();
                setupAnimationEnd(inAnimation, currentView, onFinish, pageIndex);
                m_flipper.setDisplayedChild(nextChildIndex);
            } else {
                LogUtils.logValue("PageSwiper.showOtherPage() no new page to switch: we had " + m_flipper.getChildCount() +
                        " children and attempted to switch to " + nextChildIndex, true);
                finishSwitch(null, onFinish, pageIndex);
            }
        }
    }

    /**
     * With an animation, the listener is attached before the flipper starts it, so both the start
     * and end callbacks are seen. Without one, the page change starts and finishes immediately.
     */
    private void setupAnimationEnd(Animation listenTo, final View viewToRemove, final Runnable onFinish, final PageIndex pageIndex) {
        if (listenTo != null) {
            m_animationListener = new AnimationListenerAdapter() {
                @Override
                public void onAnimationStart(Animation animation) {
                    onPageChangeStarted();
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Detaching matters because the same Animation objects are reused for later
                    // switches and would otherwise call this listener again.
                    animation.setAnimationListener(null);
                    if (m_animationListener != null) {
                        m_animationListener = null;
                        finishSwitch(viewToRemove, onFinish, pageIndex);
                    } else {
                        LogUtils.logVerbose("  onAnimationEnd IGNORED - listener cleared");
                    }
                }
            };
            listenTo.setAnimationListener(m_animationListener);
        } else {
            LogUtils.logMessage("PageSwiper.setupAnimationEnd() no animation requested");
            // Dropping a leftover listener makes any pending end callback from an earlier
            // animation be ignored.
            if (m_animationListener != null) {
                LogUtils.logVerbose("  got concurrent AnimationEndListener, clearing it");
                m_animationListener = null;
            }
            onPageChangeStarted();
            finishSwitch(viewToRemove, onFinish, pageIndex);
        }
    }

    protected void onPageChangeStarted() {
    }

    /**
     * Runs in this order: clear the animations, refocus, notify the subclass, run onFinish, then
     * release the running flag.
     */
    private void finishSwitch(final View viewAnimationStarted, Runnable onFinish, PageIndex pageIndex) {
        // Remove animation so that next View's swipe isn't animated
        m_flipper.setInAnimation(null);
        m_flipper.setOutAnimation(null);
        // Ensure that the focus is on table, and it can receive keyboard events
        m_flipper.requestFocus();
        onPageSelectedReverse(pageIndex);
        if (onFinish != null) {
            onFinish.run();
        }
        if (viewAnimationStarted == null) {// no need to delay 
            m_animationRunning = false;
        } else  if (m_singlePage) {
            m_flipper.postDelayed(new Runnable() {
                @Override
                public void run() {
                    m_flipper.removeView(viewAnimationStarted);
                    onPageViewAttached(viewAnimationStarted);
                    m_animationRunning = false;
                }
            }, 200);
        } else {
            m_animationRunning = false;
        }
        // Example: a start at 1000 ms and a finish at 3500 ms give 2500 ms, which exceeds 2000 and
        // disables animations for every swiper; tablets also get a toast.
        if (animationsEnabled) {
            long animationFinishTime = System.currentTimeMillis();
            long animationTimeMillis = animationFinishTime - m_animationStartTime;
            if (animationTimeMillis > 2000) {
                animationsEnabled = false;
                String message = String.format("Watchlist animation was switched off since spent %s ms > %s ms.",
                        animationTimeMillis,
                        2000L);
                LogUtils.logValue(message, true);
                if (DeviceConfig.instance().isTablet()) {
                    Toast.makeText(m_host.activity(), message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Multi-page mode only: it appends pages for tracker entries beyond the current child count
     * and never removes children. Example: with 5 tracked pages and 3 children, pages 3 and 4 are
     * added.
     */
    public void refreshPages() { // creates pages that are missing in the flipper
        if (!m_singlePage) {
            QuotesPageTracker manager = m_host.getActivityHost();
            List<QuotePage> pages = manager.getPages();
            int pagesCount = pages.size();
            int childCount = m_flipper.getChildCount();
            if (pagesCount > childCount) {
                for (int i = childCount; i < pagesCount; i++) {
                    QuotePage nextPage = pages.get(i);
                    QuotePage defaultPage = manager.getDefaultPage();
                    addPage(nextPage, defaultPage);
                }
            }
        }
    }


    /**
     * Tears everything down and rebuilds from the tracker, leaving the current index displayed.
     */
    public void reload() {
        onRefresh();
        addInitialPages();
    }

    @Override
    public void onRefresh() {
        for (PageHolder<T> current : m_pageHolders) {
            current.onRelease();
        }
        m_pageHolders.clear();
        m_flipper.removeAllViews();

        if (slideRightIn != null && slideRightIn.hasStarted()) {
            slideRightIn.cancel();
        }

        if (slideRightOut != null && slideRightOut.hasStarted()) {
            slideRightOut.cancel();
        }

        if (slideLeftIn != null && slideLeftIn.hasStarted()) {
            slideLeftIn.cancel();
        }

        if (slideLeftOut != null && slideLeftOut.hasStarted()) {
            slideLeftOut.cancel();
        }

        m_animationRunning = false;
    }
}
