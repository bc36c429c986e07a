package atws.shared.news;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import atws.shared.chart.XScroll;
import contract.ComboContract;

/**
 * A contract screen with a news section: its list, scroll view and contract.
 */
public interface NewsListHost {

    ListView getListView();

    NewsListLogic getListLogic();

    void showDialog(int id);

    Activity getActivity();

    /** A headline row was tapped. */
    void onItemAction(View view, int position);

    ComboContract getComboContract();

    XScroll getScroll();

    void openNewsDetails(Intent intent);
}
