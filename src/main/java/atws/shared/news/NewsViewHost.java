package atws.shared.news;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import app.rows.RowList;
import contract.ComboContract;
import news.NewsTickerData;

/**
 * The screen that hosts the article web view (NewsDetailsView.WebContent): its controls, the
 * headline rows to page through and the selected article.
 */
public interface NewsViewHost {

    NewsSelection getNewsSelection();

    Context getContext();

    Activity getActivity();

    /** Root view holding the headline, web view, ticker and provider views. */
    View getContentView();

    void prepareView();

    View getNextButton();

    View getPreviousButton();

    View getRelatedButton();

    /** The toolbar's back arrow, which closes the story. */
    View getNavigationView();

    void finishActivity();

    void setNewsSource(String source);

    NewsTablePresenter getTablePresenter();

    /** Headline rows the article can page through. */
    RowList getNewsRows();

    void showRelatedTickers();

    void selectTicker(NewsTickerData ticker);

    /** The contract the news are about. */
    ComboContract getNewsHost();

    void setProgress(int progress);

    void onPageLoaded();

    void onPageLoading();

    void showDialog(int id);

    Object getSystemService(String name);
}
