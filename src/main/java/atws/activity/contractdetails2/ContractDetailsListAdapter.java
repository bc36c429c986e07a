/*
 * Extends the news table adapter for the contract details screen. It skips sorting, and after
 * every paced or immediate refresh it makes the section title bold or normal depending on whether
 * any rows exist.
 */
package atws.activity.contractdetails2;

import android.graphics.Typeface;
import android.widget.TextView;

import atws.shared.news.NewsListCallback;
import atws.shared.news.NewsTableAdapter;
import atws.shared.news.NewsTablePresenter;

class ContractDetailsListAdapter extends NewsTableAdapter {

    /**
     * Starts at -1 so the first refresh always differs from the count and posts a style update,
     * even when the count is 0.
     */
    private int lastCount = -1;
    private NewsListCallback sectionHolder;

    ContractDetailsListAdapter(ContractDetailsActivity2 activity, NewsTablePresenter presenter, NewsListCallback sectionHolder) {
        super(activity, presenter);
        this.sectionHolder = sectionHolder;
    }

    @Override
    public boolean sortAndNotify() {
        return true;
    }

    @Override
    public void notifyPaced() {
        super.notifyPaced();
        updateHeaderStyle();
    }

    @Override
    public void refreshImmediately() {
        super.refreshImmediately();
        updateHeaderStyle();
    }

    private void updateHeaderStyle() {
        // The count is captured as a final local, so the posted runnable applies the value seen at
        // refresh time rather than a later one.
        final int count = getCount();
        if (count != lastCount) {
            Runnable updater = new Runnable() {
                @Override
                public void run() {
                    ContractDetailsActivity2.refreshNewsList(sectionHolder);
                    // For example, 0 rows leave the title NORMAL and 3 rows make it BOLD;
                    // lastCount is only written once the runnable runs on the UI thread.
                    boolean isEmpty = (count == 0);
                    TextView title = sectionHolder.getLabelView();
                    if (title != null) {
                        title.setTypeface(title.getTypeface(), isEmpty ? Typeface.NORMAL : Typeface.BOLD);
                    }
                    lastCount = count;
                }
            };
            getActivity().runOnUiThread(updater);
        }
    }
}
