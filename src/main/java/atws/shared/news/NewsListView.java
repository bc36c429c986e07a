/*
 * Callbacks a news list screen gives to shared list code: its ListView and scrolling, launching
 * intents, row-bound notices, dialogs by id, the activity and dialog host, horizontal scrolling,
 * the request host, the root view and the header label.
 */
package atws.shared.news;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import atws.shared.chart.XScroll;
import contract.ComboContract;

public interface NewsListView {

    ListView getListView();

    void scrollToPosition(final int position);

    void launchIntent(Intent intent);

    void onRowBound(View row, int position);

    NewsListLogic getYesNoDialog();

    void showDialogById(int dialogId);

    Activity getActivity();

    ComboContract getDialogHost();

    XScroll getXScroll();

    NewsHost getNewsRequestHandler();

    View getRootView();
    
    TextView getHeaderLabel();
}
