package atws.activity.base;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;

import atws.app.R;
import atws.shared.activity.base.BaseSubscription;

public abstract class BaseWithTradeLaunchpadFragment<T extends BaseSubscription<?>> extends BaseFragment<T> {

    /** The View we use as footer for lists to add empty space at the end for Launchpad FAB */
    private View footerView;

    /**
     * Adds stub footer to the list, or removes it when the trade button is not shown
     */
    protected void addLaunchpadFooter(ListView listView) {
        FragmentActivity activity = getActivity();
        if (listView != null && activity instanceof TradeLaunchpadBaseActivity) {
            if (((TradeLaunchpadBaseActivity) activity).shouldShowTradeButton()) {
                // An existing footer is removed before being added again, so the list never holds
                // it twice.
                if (footerView != null) {
                    listView.removeFooterView(footerView);
                } else {
                    // Inflated once and kept for reuse across calls.
                    footerView = getLayoutInflater().inflate(R.layout.fab_placeholder, null);
                }
                // The footer is added as not selectable, so it only adds space below the list.
                listView.addFooterView(footerView, null, false);
            } else if (footerView != null){
                listView.removeFooterView(footerView);
            }
        }
    }
}
