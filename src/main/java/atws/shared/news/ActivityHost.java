/*
 * Callbacks a news screen gives to shared news code: messages, error handling, progress display,
 * layout refresh and reset, dialogs by id, and access to the activity, context, system services,
 * data rows, dialog host and main, title and footer views.
 */
package atws.shared.news;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import app.rows.RowList;
import contract.ComboContract;
import news.NewsTickerData;

public interface ActivityHost {
    NewsTablePresenter getNewsRequestor();

    void showMessage(String msg);

    void showMessage(int text);

    void handleError(NewsTickerData error);

    View getSubscriptionManager();

    void hideProgress();

    void showProgress();

    NewsDetailsView getNewsView();

    Context getContext();

    Activity getActivity();

    RowList getDataHub();

    ComboContract getDialogHost();

    Object getSystemService(String menuService);

    void refreshLayout();

    void resetLayout();

    View getMainView();

    View getTitleView();

    View getFooterView();

    void showDialog(int id);
}
