/*
 * Reacts to page changes of a swipe flipper showing option chain pages. Moving back looks up the
 * page the swiper now shows, makes its expiry the selected one and asks the host to refresh. It
 * then either subscribes the rows already on screen or asks the presenter for the page's strikes.
 * Moving forward does nothing.
 */
package atws.shared.activity.optionchain;

import app.LogUtils;

import atws.shared.ui.SwipePageFlipper;

public final class OptionChainRowsCallback implements SwipePageFlipper.PageChangeListener {
    private final ActivityHost host;

    public OptionChainRowsCallback(ActivityHost host) {
        this.host = host;
    }

    @Override
    public void onNext() {
        // do nothing
    }

    @Override
    public void onPrevious() {
        // select the current page, then subscribe its rows or request its strikes
        final int pageIndex = host.getSwiper().getCurrentPage();
        final OptionChainPage page = host.getChainData().selectPage(pageIndex);

        host.setSelectedExpiry(page.getExpiry());
        host.onRefreshRequested();

        // Without loaded strikes a page has no rows to subscribe, so the presenter is asked for
        // the strikes instead.
        if (page.hasStrikes()) {
            TouchHandler view = page.getView();
            if (view != null) {
                view.subscribeDisplayedRowsDelayed();
            } else {
                LogUtils.logVerbose("NO UI - can not subscribeDisplayedRowsDelayed for " + page);
            }
        } else {
            host.getPresenter().requestStrikes(page);
        }
    }

    @Override public void onAnimationsFinished() {
      host.onAuthCancelled();
    }
}
