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
        final int pageIndex = host.pager().currentIndex();
        final OptionChainPage page = host.pages().selectPage(pageIndex);

        host.selectExpiry(page.getExpiry());
        host.rowsController().refreshRows();

        if (page.isPlaceholder()) {
            TouchHandler view = page.getView();
            if (view != null) {
                view.subscribeDisplayedRowsDelayed();
            } else {
                LogUtils.logVerbose("NO UI - can not subscribeDisplayedRowsDelayed for " + page);
            }
        } else {
            host.subscription().requestStrikes(page);
        }
    }

    @Override public void onAnimationsFinished() {
      host.onPageSettled();
    }
}
