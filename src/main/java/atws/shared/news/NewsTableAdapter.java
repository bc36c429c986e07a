/*
 * Table adapter for the news list with a single headline column, picking the row layout by the
 * new-layout flag.
 */
package atws.shared.news;

import android.app.Activity;

import app.LogUtils;

import atws.shared.AppResources;
import atws.shared.ui.table.BoundTableAdapter;
import atws.shared.ui.table.TableColumn;
import atws.shared.util.ViewUtils;

public class NewsTableAdapter extends BoundTableAdapter {
    public NewsTableAdapter(Activity context, NewsTablePresenter presenter) {
        // The headline column gets true when the presenter's host title is empty according to
        // LogUtils.isEmpty.
        super(context, presenter, ViewUtils.isNewLayout() ? AppResources.LayoutIds.news_list_row_new : AppResources.LayoutIds.news_list_row, new TableColumn[] { new NewsHeadlineTable(LogUtils.isEmpty(presenter.getHostTitle())) {
            @Override
            protected int saveIndex() {
                return AppResources.ViewIds.news_headline;
            }
        } });
    }
}
