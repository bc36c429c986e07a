package atws.shared.news;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import atws.shared.chart.XScroll;
import contract.ComboContract;

/**
 * The screen showing a list of news headlines, as the shared list logic (NewsListLogic) uses it.
 */
public interface NewsListCallback {

    NewsHost getNewsHost();

    void showDialog(int id);

    Activity getActivity();

    ListView getListView();

    View getContentView();

    TextView getLabelView();

    /** Marks the row view at the position as the selected one. */
    void bindRow(View convertView, int position);

    /** The contract the news are about; null for the general news list. */
    ComboContract getContract();

    /** The scroll view around the list, when the list is not scrolled by itself; may be null. */
    XScroll getXScroll();

    NewsListLogic getNewsListLogic();

    void selectItem(int index);

    /** Opens the details screen for the headline described by the intent's extras. */
    void openDetails(Intent intent);
}
