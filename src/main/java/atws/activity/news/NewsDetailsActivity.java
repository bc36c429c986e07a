/*
 * Shows one news article. The screen inflates a WebView layout, or, when that fails, a fallback
 * layout whose button opens the market page for the system WebView package. State is held by a
 * NewsDetailsController, which is either the retained window component or a new controller built
 * from the article id in the intent extras. Article content, dialogs, the context menu, the back
 * key and the overflow actions are handled by NewsDetailsView.WebContent, which reaches back into
 * this screen through the inner ViewHost. To page through headlines, getNewsData finds the
 * headline table either in the contract details subscription named by the intent or in the news
 * list or news-and-video page.
 */
package atws.activity.news;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.LogUtils;
import app.ObjectVector;
import app.rows.RowList;

import atws.activity.base.BaseActivity;
import atws.activity.contractdetails2.ContractDetailsActivity2;
import atws.activity.contractdetails2.ContractDetailsSubscription;
import atws.app.AppRegistry;
import atws.app.R;
import atws.app.SessionClient;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.pageconfig.PageConfigMenuItem;
import atws.shared.activity.pageconfig.MenuItemsProvider;
import atws.shared.activity.pageconfig.MenuPairsListener;
import atws.shared.lang.ResourceLookup;
import atws.shared.news.NewsDetailsView;
import atws.shared.news.NewsDialogs;
import atws.shared.news.NewsHost;
import atws.shared.news.NewsSelection;
import atws.shared.news.NewsTablePresenter;
import atws.shared.news.NewsViewHost;
import atws.shared.util.ViewUtils;

import contract.ComboContract;

import java.util.ArrayList;
import java.util.List;

import news.NewsFeed;
import news.NewsTickerData;

public class NewsDetailsActivity extends BaseActivity implements MenuItemsProvider {

    private NewsDetailsController newsController;
    private TextView titleView;
    private View navigationView;
    private View nextButton;
    private View prevButton;
    private View contentView;
    private ProgressBar progressBar;
    /**
     * Helper that does the article work; created at the end of onCreateGuarded and used by the
     * dialog, key, context menu and menu item callbacks.
     */
    private NewsDetailsView.WebContent menuHelper;
    private NewsSelection newsSelection;

    /**
     * Null when the intent has no contract; that choice decides where getNewsData looks for
     * headlines.
     */
    private ComboContract newsConid;

    /**
     * Null when the intent carries no counter; otherwise it is combined with the contract details
     * class name to build that subscription's key.
     */
    private Integer delegateCounter;
    /**
     * True only when the WebView layout inflated; it controls the progress bar lookup, the Copy
     * Text menu item and the helper's own mode.
     */
    private boolean webViewAvailable;

    @Override
    protected BaseSubscription<?> getDefaultState() {
        return newsController;
    }

    NewsDetailsView.WebContent getMenuHelper() {
        return menuHelper;
    }

    public ComboContract getNewsConid() {
        return newsConid;
    }

    @Override
    protected int getTitleLayoutId() {
        return R.layout.window_title_news_details;
    }

    @Override
    protected boolean usesCustomTheme() {
        return true;
    }

    @Override
    protected boolean allowsMaxWidth() {
        return false;
    }

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {

        LayoutInflater inflater = getLayoutInflater();
        // The flag starts false and is set only after the WebView layout inflates without
        // throwing; any exception switches to the fallback layout.
        webViewAvailable = false;
        try {
            contentView = inflater.inflate(R.layout.news_details_facelift, null);
            webViewAvailable = true;
        } catch (Exception e) {
            LogUtils.logError("Unable to initialize webview", e);
            contentView = inflater.inflate(R.layout.no_webview, null);
            Button button = (Button) contentView.findViewById(R.id.install_button);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String link = ViewUtils.getMarketLink("com.google.android.webview");
                    // If no market link is available, only a failure is logged.
                    if (link != null) {
                        SessionClient.getInstance().openUrl(link, false);
                    } else {
                        LogUtils.logFailure("Unable to open app market! " + link);
                    }
                }
            });
        }

        setContentView(contentView);

        navigationView = getToolbar().getNavigationView();

        titleView = (TextView) getToolbar().getTitleView();
        nextButton = findViewById(R.id.next_news_Button);
        prevButton = findViewById(R.id.prev_news_Button);
        // Both paging buttons start hidden and get their localized labels here.
        nextButton.setVisibility(View.GONE);
        ViewUtils.setLocalizedText(nextButton, R.string.NEXT_BUTTON, "NEXT_BUTTON");
        prevButton.setVisibility(View.GONE);
        ViewUtils.setLocalizedText(prevButton, R.string.PREV_BUTTON, "PREV_BUTTON");

        if (webViewAvailable) {
            // The progress bar exists only in the WebView layout; in the fallback it stays null,
            // so the progress methods below need the WebView layout.
            progressBar = (ProgressBar) findViewById(R.id.progressBar);
        }

        NewsDetailsController controller = (NewsDetailsController) getWindowComponent();
        final Bundle extras = getIntent().getExtras();

        // The extras must be present, because they are read directly; the article id is stored
        // under this key.
        final String newsID = extras.getString("atws.act.order.orderId");
        final String conidExchange = extras.getString("atws.activity.conidExchange");
        // A missing or empty value leaves newsConid null, so getNewsData uses the news list lookup
        // instead of contract details.
        newsConid = LogUtils.isEmpty(conidExchange) ? null : new ComboContract(conidExchange);

        // The key is checked with get first because getInt returns 0 for a missing key; this way
        // an absent counter stays null rather than 0.
        delegateCounter = extras.get("atws.intent.counter.delegate") == null ? null : extras.getInt("atws.intent.counter.delegate");

        // A retained controller is reused; otherwise a new one is built from the article id and
        // this screen's state key.
        newsController = controller == null ? new NewsDetailsController(newsID, getActivityState()) : controller;
        // The helper is built last, after the views and newsConid are set, because ViewHost hands
        // those fields to it.
        menuHelper = new NewsDetailsView.WebContent(new ViewHost(), getIntent(), webViewAvailable);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // This context menu is registered on the title through ViewHost.prepareView and lists the
        // related tickers.
        menuHelper.showRelatedTickersMenu(menu, v, menuInfo);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The helper gets the first chance to create the dialog; a null result falls back to the
        // base.
        Dialog res = menuHelper.createDialog(id);
        return res == null ? super.onCreateDialog(id) : res;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        menuHelper.prepareDialog(id, dialog);
        super.onPrepareDialog(id, dialog);

        // For this dialog id, when the dialog takes menu pairs, each entry is enabled as follows:
        // Copy URL only for a plain-text article, Open in browser whenever an article exists, and
        // Related tickers only when at least one ticker exists.
        if (id == 82 && dialog instanceof MenuPairsListener) {
            NewsFeed.NewsDetailsBuilder article = newsController.getSubscription();
            MenuPairsListener listener = (MenuPairsListener) dialog;
            ObjectVector relatedTickers = menuHelper.getTickers();
            ArrayList<Pair<String, Boolean>> pairs = new ArrayList<Pair<String, Boolean>>();
            pairs.add(new Pair<String, Boolean>(ResourceLookup.getString(R.string.COPY_URL), article != null && article.isPlainText()));
            pairs.add(new Pair<String, Boolean>(ResourceLookup.getString(R.string.OPEN_IN_BROWSER), article != null));
            pairs.add(new Pair<String, Boolean>(ResourceLookup.getString(R.string.RELATED_TICKERS), relatedTickers != null && relatedTickers.size() > 0));
            // The typed pairs are copied into a raw-typed list, the form the listener expects.
            listener.onPairsChanged(new ArrayList<Pair>(pairs));
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The helper consumes the key first; only keys it declines reach the default handling.
        return menuHelper.handleBackKey(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    protected void recycleRootIfNeeded() {
        super.recycleRootIfNeeded();
        // The helper is destroyed after the base recycling step.
        menuHelper.destroy();
    }

    @Override
    protected boolean hasNavMenu() {
        return true;
    }


    public void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }

    public void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
    }

    public void updateProgress(int i) {
        progressBar.setProgress(i);
    }

    public View getNextButton() {
        return nextButton;
    }

    public View getPrevButton() {
        return prevButton;
    }

    public View getNavigationView() {
        return navigationView;
    }

    public void finishActivity() {
        finish();
    }

    public View getContentView() {
        return contentView;
    }


    public void registerTitleContextMenu() {
        registerForContextMenu(titleView);
    }

    public Context getContext() {
        return this;
    }

    public void showRelatedTickers(NewsTickerData ticker) {
        NewsDialogs.openContractDetails(ticker, getNewsConid(), this);
    }

    @Override
    public Activity getActivity() {
        return this;
    }


    public void setTitleText(String text) {
        // A null or empty text keeps the current title.
        if (LogUtils.isNotEmpty(text)) {
            titleView.setText(text);
        }
    }

    public RowList getRowList() {
        NewsTablePresenter data = getNewsData();
        // Null when no headline table can be found.
        return data != null ? data.getRows() : null;
    }

    public NewsTablePresenter getNewsData() {
        // With a contract, headlines come only from the contract details subscription named by the
        // counter, and only if its contract equals newsConid. For example, a null counter leaves
        // the subscription null, logs a message and returns null. Without a contract, the news
        // list pages are searched.
        NewsTablePresenter data = null;
        NewsHost models = null;
        if (newsConid != null) {
            ContractDetailsSubscription contractSubscription = null;
            if (delegateCounter != null) {
                BaseSubscription.SubscriptionKey contractDetailsKey = new BaseSubscription.SubscriptionKey(ContractDetailsActivity2.class.getName(), delegateCounter);
                contractSubscription = (ContractDetailsSubscription) AppRegistry.getSubscription(contractDetailsKey);
            }
            if (contractSubscription != null && newsConid.equals(contractSubscription.getContract())) {
                models = contractSubscription.getNewsSection();
            } else if (contractSubscription == null) {
                LogUtils.logMessage("NewsListSubscription can not be retrieved contract subscription missing");
            } else {
                LogUtils.logFailure("NewsListSubscription - Different conids! contractDetails:" + contractSubscription.getContract() + " newsDetails:" + newsConid);
            }
        } else {
            models = findSubscription();
        }
        if (models == null) {
            // The not-initialized failure is logged only on the path without a contract; the
            // contract path has already logged its own reason.
            if (newsConid == null) {
                LogUtils.logFailure("NewsListSubscription is not initialized.");
            }
        } else {
            data = models.getPresenter();
        }
        return data;
    }

    private NewsHost findSubscription() {
        // The standalone news list page is tried first, then the list controller inside the
        // news-and-video page's core; null when neither exists.
        NewsListController newsSubscription = AppRegistry.getNewsPage();
        if (newsSubscription == null) {
            NewsActivityWrapper activityWrapper = AppRegistry.getNewsAndVideoPage();
            if (activityWrapper != null) {
                NewsActivityCore core = activityWrapper.getCore();
                if (core != null) {
                    newsSubscription = core.getListController();
                }
            }
        }
        return newsSubscription;
    }

    @Override
    public List<PageConfigMenuItem<?>> getItems() {
        // Copy URL, Open in browser and Related tickers are always present, and Copy Text is added
        // only when the WebView is available; each item's action runs through the helper or the
        // title's context menu.
        List<PageConfigMenuItem<?>> items = new ArrayList<PageConfigMenuItem<?>>();
        Runnable r = new Runnable() {
            @Override
            public void run() {
                menuHelper.copyUrl();
            }
        };
        items.add(new PageConfigMenuItem<String>(ResourceLookup.getString(R.string.COPY_URL), PageConfigMenuItem.MenuItemType.ACTION, r, null, "CopyUrl"));
        r = new Runnable() {
            @Override
            public void run() {
                menuHelper.openArticle();
            }
        };
        items.add(new PageConfigMenuItem<String>(ResourceLookup.getString(R.string.OPEN_IN_BROWSER), PageConfigMenuItem.MenuItemType.ACTION, r, null, "OpenInBrowser"));
        if (webViewAvailable) {
            r = new Runnable() {
                @Override
                public void run() {
                    menuHelper.copyText();
                }
            };
            items.add(new PageConfigMenuItem<String>(ResourceLookup.getString(R.string.COPY_TEXT), PageConfigMenuItem.MenuItemType.ACTION, r, null, "CopyText"));
        }
        r = new Runnable() {
            @Override
            public void run() {
                // Opens the title's context menu, which works only after prepareView has
                // registered it.
                openContextMenu(titleView);
            }
        };
        items.add(new PageConfigMenuItem<String>(ResourceLookup.getString(R.string.RELATED_TICKERS), PageConfigMenuItem.MenuItemType.ACTION, r, null, "RelatedTickers"));
        return items;
    }

    /**
     * Gives the article web content access to this screen: its views, progress, title, the
     * headline rows to page through and the selected article.
     */
    private class ViewHost implements NewsViewHost {
        @Override
        public NewsSelection getNewsSelection() {
            // Created on first request and bound to the controller, so every later call gets the
            // same selection.
            if (newsSelection == null) {
                newsSelection = new NewsSelection(newsController);
            }
            return newsSelection;
        }

        @Override
        public Context getContext() {
            return NewsDetailsActivity.this;
        }

        @Override
        public Activity getActivity() {
            return NewsDetailsActivity.this;
        }

        @Override
        public View getContentView() {
            return contentView;
        }

        @Override
        public void prepareView() {
            // The title must be registered before showRelatedTickers can open its context menu.
            registerTitleContextMenu();
        }

        @Override
        public View getNextButton() {
            return nextButton;
        }

        @Override
        public View getPreviousButton() {
            return prevButton;
        }

        /**
         * This screen has no related tickers button; they are offered through the title's context
         * menu and the menu entry.
         */
        @Override
        public View getRelatedButton() {
            return null;
        }

        @Override
        public View getNavigationView() {
            return NewsDetailsActivity.this.getNavigationView();
        }

        @Override
        public void finishActivity() {
            NewsDetailsActivity.this.finishActivity();
        }

        @Override
        public void setNewsSource(String source) {
            setTitleText(source);
        }

        @Override
        public NewsTablePresenter getTablePresenter() {
            // Each call repeats the lookup in getNewsData, so it picks up a headline table that
            // appears or disappears while the screen is open.
            return getNewsData();
        }

        @Override
        public RowList getNewsRows() {
            return getRowList();
        }

        @Override
        public void showRelatedTickers() {
            openContextMenu(titleView);
        }

        @Override
        public void selectTicker(NewsTickerData ticker) {
            NewsDetailsActivity.this.showRelatedTickers(ticker);
        }

        @Override
        public ComboContract getNewsHost() {
            return newsConid;
        }

        @Override
        public void setProgress(int progress) {
            // These progress callbacks use the progress bar, which exists only in the WebView
            // layout.
            updateProgress(progress);
        }

        @Override
        public void onPageLoaded() {
            hideProgress();
        }

        @Override
        public void onPageLoading() {
            showProgress();
        }

        @Override
        public void showDialog(int id) {
            NewsDetailsActivity.this.showDialog(id);
        }

        @Override
        public Object getSystemService(String name) {
            return NewsDetailsActivity.this.getSystemService(name);
        }
    }
}
