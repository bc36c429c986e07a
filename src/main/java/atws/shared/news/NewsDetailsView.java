/*
 * Contract for the holder of the news article being viewed, plus WebContent, a NewsDetailsListener
 * that draws details into a WebView given by a NewsViewHost. WebContent reads the current article
 * from the host's NewsSelection, fills headline, provider and related-ticker rows, and loads the
 * body as a URL (for plain-text articles or a followed link), as a PDF prompt, or as HTML wrapped
 * in a style taken from the theme. The next and previous buttons move through the host's news
 * rows, while links to a fixed callback URL inside the page drive next, previous, ticker selection
 * and redraws. View work is posted to the UI thread and checked against the destroyed flag that
 * destroy sets.
 */
package atws.shared.news;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import app.Filter;
import app.LogUtils;
import app.ObjectVector;
import atws.shared.AppResources;
import atws.shared.app.BaseClient;
import atws.shared.app2.ComponentLocator;
import atws.shared.lang.ResourceLookup;
import atws.shared.persistent.NewsFileOpener;
import atws.shared.util.ViewUtils;
import app.rows.RowList;
import news.HtmlUtils;
import news.NewsFeed;
import news.NewsFeed.NewsDetailsBuilder;
import news.NewsTickerData;
import pricing.TradingControl;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * State of the news article view: its subscription, news id and article id.
 */
public interface NewsDetailsView {
    /**
     * In NewsDetailsActivity this is null before details arrive and after unbinding or
     * unsubscribe.
     */
    public NewsDetailsBuilder getSubscription();
    public String getNewsId();
    /**
     * In NewsDetailsActivity, setting the news id also resubscribes.
     */
    public void setNewsId(String newsId);
    public String getArticleId();
    public void setArticleId(String articleId);

    /**
     * Shows the details of a news article in a WebView provided by a {@link NewsViewHost}.
     */
    class WebContent implements NewsDetailsListener {

        // Window background color of the current theme, used behind styled content
        private final int backgroundColor;

        /**
         * Resolved once when the class initializes, so later resource changes do not reach these
         * labels.
         */
        private static final String LOADING_TEXT = ResourceLookup.getString(AppResources.StringRes.LOADING);
        private static final String RELATED_ARTICLES_TEXT = ResourceLookup.getString(AppResources.StringRes.RELATED_ARTICLES);

        private static enum NavDirection {
            PREVIOUS,
            NEXT
        }

        private final NewsViewHost host;
        /**
         * Armed when a page load starts at about:blank and after setDetails loads content. The
         * chrome client clears WebView history when that load reaches 100, so back does not return
         * to a blank page or an earlier article.
         */
        private boolean pendingHistoryClear;

        public WebContent(NewsViewHost host, Intent intent, boolean showWebView) {
            this.host = host;
            // The selection is shared with the host, and the current id and details come from it.
            this.newsSelection = this.host.getNewsSelection();
            // A copy, whose extras navigate rewrites with the row's headline, symbol and id;
            // setDetails falls back to those extras when the details lack a provider or headline.
            newsIntent = new Intent(intent);

            linkColor = ViewUtils.getThemeColor(host.getContext(), AppResources.AttrRes.link_blue);
            backgroundColor = ViewUtils.getThemeColor(host.getContext(), android.R.attr.windowBackground);

            String textColor = HtmlUtils.toHexColor(ViewUtils.getThemeColor(host.getContext(), AppResources.AttrRes.primary_text));
            String bgColor = HtmlUtils.toHexColor(backgroundColor);

            // For example, with theme colors T, B and L the style reads " body { color: T;
            // background-color: B}  a:link { color: L } ". It is used only when pickPageStyle
            // finds no styling of the content's own.
            styleCss = " body { color: " + textColor
                    + "; background-color: " + bgColor
                    + "}  a:link { color: " + HtmlUtils.toHexColor(linkColor)
                    + " } ";

            // Each host view is optional; a null one simply gets no listener.
            if (this.host.getNextButton() != null) {
                this.host.getNextButton().setOnClickListener(nextClickListener);
            }
            if (this.host.getPreviousButton() != null) {
                this.host.getPreviousButton().setOnClickListener(previousClickListener);
            }

            if (this.host.getRelatedButton() != null) {
                this.host.getRelatedButton().setOnClickListener(relatedClickListener);
            }

            if (this.host.getNavigationView() != null) {
                this.host.getNavigationView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        WebContent.this.host.finishActivity();
                    }
                });
            }

            View view = this.host.getContentView();
            this.host.prepareView();

            // Without the web view every view field stays null; setDetails and resetWebView skip
            // drawing when webView is null.
            if (showWebView) {
                headlineView = (TextView) view.findViewById(AppResources.ViewIds.news_headline);
                webView = (WebView) view.findViewById(AppResources.ViewIds.news_web_view);
                tickerContainer = (LinearLayout) view.findViewById(AppResources.ViewIds.ticker_text);
                providerView = (TextView) view.findViewById(AppResources.ViewIds.news_provider);
                WebSettings settings = webView.getSettings();
                // LOAD_CACHE_ELSE_NETWORK uses cached resources even when they are stale, and goes
                // to the network only on a cache miss.
                settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
                settings.setJavaScriptEnabled(true);
                // linkClient intercepts navigation so callback URLs are handled here, while
                // chromeClient passes load progress to the host.
                webView.setWebViewClient(linkClient);
                webView.setLongClickable(true);
                webView.setWebChromeClient(chromeClient);
                hideZoomControls();
                webView.setHorizontalScrollBarEnabled(false);
                webView.setVerticalScrollBarEnabled(false);
            }
            // The source label shows the loading text until setDetails replaces it.
            this.host.setNewsSource(LOADING_TEXT);
        }

        protected WebView getWebView() {
            return webView;
        }

        /**
         * Parked on the table presenter while the current article is missing from the rows. It
         * does nothing until getCurrentIndex finds the id, then clears itself from the presenter
         * so it fires once, and redraws the current details.
         */
        private final Runnable reloadRunnable = new Runnable() {
            public void run() {
                if (getCurrentIndex() >= 0) {
                    NewsTablePresenter tablePresenter = host.getTablePresenter();
                    if (tablePresenter != null) {
                        tablePresenter.setPendingAction(null);
                    }
                    setDetails(newsSelection.getCurrent());
                }
            }
        };

        private final View.OnClickListener nextClickListener = new View.OnClickListener() {
            public void onClick(View view) {
                navigate(NavDirection.NEXT);
            }
        };

        private final View.OnClickListener previousClickListener = new View.OnClickListener() {
            public void onClick(View view) {
                navigate(NavDirection.PREVIOUS);
            }
        };

        private final View.OnClickListener relatedClickListener = new View.OnClickListener() {
            public void onClick(View view) {
                host.showRelatedTickers();
            }
        };

        private final LinkClient linkClient = new LinkClient();

        /**
         * Every link open goes through BaseClient's shared instance.
         */
        private BaseClient getLinkLauncher() {
            return BaseClient.getInstance();
        }

        private NewsSelection newsSelection;
        private final int linkColor;
        /**
         * Stops populateTickers adding the same article's rows twice; resetWebView clears it for
         * the next article.
         */
        private boolean tickersAdded = false;
        private Intent newsIntent;
        /**
         * Runnables posted earlier may run after teardown, so each one checks this flag first.
         */
        private boolean destroyed;
        private TextView headlineView;
        private WebView webView;
        private LinearLayout tickerContainer;
        private TextView providerView;
        /**
         * The style chosen last: the injected CSS, or empty when content brings its own styling or
         * loads as a URL or PDF. applyBackground picks the background from it.
         */
        protected String pageStyle;

        private void hideZoomControls() {
            WebSettings settings = webView.getSettings();
            // Built-in zoom turns on pinch zoom; the reflective call then hides the on-screen
            // buttons, and if it fails the error is only logged and the buttons stay visible.
            settings.setSupportZoom(true);
            settings.setBuiltInZoomControls(true);
            // Hide the zoom buttons, calling the method via reflection.
            try {
                Method method = settings.getClass().getMethod("setDisplayZoomControls", boolean.class);
                method.invoke(settings, Boolean.FALSE);
            } catch (Exception e) {
                LogUtils.logError("Failed to hide Zoom controls via reflection to call 'setDisplayZoomControls'", e);
            }
        }

        private class LinkClient extends WebViewClient {
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, String url) {
                // Returning true stops the WebView from loading the URL by itself. Callback URLs
                // are consumed by handleUrl; any other URL is loaded here and saved as the pending
                // URL, so a later setDetails reloads the followed link instead of the article.
                if (!handleUrl(url)) {
                    view.loadUrl(url);
                    // Only non-empty URLs are saved as the pending URL.
                    Uri uri = LogUtils.isNotEmpty(url) ? Uri.parse(url) : null;
                    if (uri != null) {
                        newsSelection.setPendingUrl(url);
                    }
                }
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // A start at the onNewsContent callback URL goes to handleNewsContentUrl and skips
                // the default handling; a start at about:blank arms the history clear.
                if (!handleNewsContentUrl(url)) {
                    if ("about:blank".equalsIgnoreCase(url)) {
                        pendingHistoryClear = true;
                    }
                    super.onPageStarted(view, url, favicon);
                }
            }
        }

        private final WebChromeClient chromeClient = new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                host.setProgress(progress);
                // At 100 a pending history clear is done before the host hears the page is loaded;
                // partial progress reports loading only while an article is selected.
                if (progress == 100) {
                    if (pendingHistoryClear) {
                        webView.clearHistory();
                        pendingHistoryClear = false;
                    }
                    host.onPageLoaded();
                } else {
                    // If Current News is null, just ignore this progress update
                    if (newsSelection.getCurrent() != null) {
                        host.onPageLoading();
                    }
                }
            }
        };

        private final String styleCss;

        public void copyText() {
            // Any exception shows the failure toast in place of the prompt and logs the error.
            try {
                // press shift, then let the user select the text manually
                new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_LEFT, 0, 0).dispatch(webView);
                Toast.makeText(host.getContext(), ResourceLookup.getString(AppResources.StringRes.PLEASE_SELECT_TEXT_NOW), Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                Toast.makeText(host.getContext(), ResourceLookup.getString(AppResources.StringRes.COPY_TEXT_FAILED), Toast.LENGTH_LONG).show();
                LogUtils.logError("Copy Text failed", e);
            }
        }

        public void showRelatedTickersMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // Only tickers that are not news entries count; with no current article or none left,
            // a toast appears instead of the dialog that createDialog(66) builds.
            ObjectVector tickers = getTickers();
            List<NewsTickerData> relatedTickers = new ArrayList<NewsTickerData>();
            if (tickers != null) {
                for (int i = 0; i < tickers.size(); i++) {
                    NewsTickerData tickerData = (NewsTickerData) tickers.get(i);
                    if (!tickerData.isNews()) {
                        relatedTickers.add(tickerData);
                    }
                }
            }
            if (relatedTickers.size() == 0) {
                Toast.makeText(host.getContext(), AppResources.StringRes.NO_RELATED_TICKERS, Toast.LENGTH_LONG).show();
            } else {
                host.showDialog(66);
            }
        }

        public void openArticle() {
            NewsDetailsBuilder details = newsSelection.getCurrent();
            if (details != null) {
                // A plain-text article's content is a URL and opens through the link launcher; any
                // other article is saved to a file and opened by NewsFileOpener.
                if (details.isPlainText()) {
                    getLinkLauncher().openUrl(details.getContent(), false);
                } else {
                    NewsFileOpener.saveAndOpenNews(details, host.getContext());
                }
            }
        }

        public void copyUrl() {
            // Copies the article content (the URL of a plain-text article) to the clipboard; with
            // no current article nothing happens.
            ClipboardManager clipboard = (ClipboardManager) host.getSystemService(Context.CLIPBOARD_SERVICE);
            NewsDetailsBuilder details = newsSelection.getCurrent();
            if (details != null) {
                clipboard.setText(details.getContent());
                Toast.makeText(host.getContext(), AppResources.StringRes.URL_COPIED_TO_CLIPBOARD, Toast.LENGTH_LONG).show();
            }
        }

        /**
         * A missing or placeholder neighbour does nothing. Otherwise the page is blanked, the
         * selection moves to the row's id, and the intent extras are refreshed so setDetails can
         * fall back to the row's headline and symbol.
         */
        private void navigate(NavDirection direction) {
            NewsRow row = getAdjacentNews(direction);
            if (row != null && !row.isPlaceholder()) {
                resetWebView();
                newsSelection.setCurrentId(row.getNewsId());

                newsIntent.putExtra("atws.news.headline", row.getHeadline());
                newsIntent.putExtra("atws.news.source", row.getSymbol());
                newsIntent.putExtra("atws.act.order.orderId", row.getNewsId());
            }
        }

        private NewsRow getAdjacentNews(NavDirection direction) {
            NewsRow adjacentRow = null;
            int currentIndex = getCurrentIndex();
            if (currentIndex >= 0) {
                // Example: current index 4 gives 5 for NEXT and 3 for PREVIOUS; going back from 0
                // gives -1 and going on from the last row gives the size, and both yield null.
                int index = direction == NavDirection.NEXT ? currentIndex + 1 : currentIndex - 1;
                RowList data = this.host.getNewsRows();
                adjacentRow = index >= 0 && index < data.size() ? (NewsRow) data.get(index) : null;
                if (adjacentRow != null && adjacentRow.isLoadMore()) {
                    // a "load more" row is not a news item to navigate to
                    adjacentRow = null;
                }
            }
            return adjacentRow;
        }

        private int getCurrentIndex() {
            final String currentId = newsSelection.getCurrentId();
            RowList data = this.host.getNewsRows();
            // Returns -1 when there are no rows or no row's news id matches the current id, ignoring
            // case.
            return data == null || data.size() == 0 ? -1 : data.indexWhere(new Filter() {
                public boolean accept(Object object) {
                    NewsRow row = (NewsRow) object;
                    return row.getNewsId().equalsIgnoreCase(currentId);
                }
            });
        }

        /** The details were dropped (unsubscribed): the page is blanked. */
        @Override
        public void onDetailsCleared() {
            resetWebView();
        }

        @Override
        public void onDetailsReceived(NewsDetailsBuilder details) {
            // A null is ignored, so the page keeps what it shows.
            if (details != null) {
                setDetails(details);
            }
        }

        public void resetWebView() {
            // With no activity nothing is reset, not even the source label.
            Activity activity = host.getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        if (destroyed) {
                            return;
                        }

                        if (webView != null) {
                            // Stops the current load and blanks the page, then drops history and
                            // cache so back cannot reach the previous article.
                            webView.stopLoading();
                            webView.loadUrl("");
                            webView.clearHistory();
                            webView.clearCache(true);
                            webView.destroyDrawingCache();

                            providerView.setVisibility(View.GONE);

                            // The container's first two children are kept, and the rows that
                            // populateTickers added after them are removed; for example, 5
                            // children give removeViews(2, 3). Clearing tickersAdded lets the next
                            // article add its own rows.
                            tickerContainer.removeViews(2, tickerContainer.getChildCount() - 2);
                            tickersAdded = false;
                            // The old load was stopped, so the host is told loading has ended.
                            host.onPageLoaded();
                            headlineView.setVisibility(View.GONE);
                        }
                        // Outside the webView check, so the label resets even without a web view.
                        host.setNewsSource(LOADING_TEXT);
                    }
                });
            }
        }

        public void setDetails(final NewsDetailsBuilder details) {
            final String content = details != null ? details.getContent() : null;
            // Empty content or a destroyed view returns before any state changes.
            if (LogUtils.isEmpty(content) || destroyed) {
                return;
            }
            if (TradingControl.isLoginPending()) {
                LogUtils.logValue(details.toString(), true);
            }
            // When the current article is not among the rows yet, reloadRunnable is parked on the
            // presenter so it redraws once the rows contain it.
            if (getCurrentIndex() < 0) {
                NewsTablePresenter tablePresenter = host.getTablePresenter();
                if (tablePresenter != null) {
                    tablePresenter.setPendingAction(reloadRunnable);
                }
            }

            String source = details.getProvider();
            // Falls back to the source extra in the intent, which navigate rewrites on each move.
            if (LogUtils.isEmpty(source)) {
                Bundle bundle = newsIntent.getExtras();
                source = bundle != null ? bundle.getString("atws.news.source") : null;
            }
            host.setNewsSource(source);
            if (webView != null) {
                // Posted to the WebView's queue so the view work runs on the UI thread, hence the
                // second destroyed check inside.
                webView.post(new Runnable() {
                    public void run() {

                        if (destroyed) {
                            if (TradingControl.isLoginPending()) {
                                LogUtils.logValue("onNewsDataRecord ignored since GUI is already destroyed.", true);
                            }
                            return;
                        }

                        String headline = details.getHeadline();
                        if (LogUtils.isEmpty(headline)) {
                            Bundle bundle = newsIntent.getExtras();
                            headline = bundle != null ? bundle.getString("atws.news.headline") : null;
                        }
                        if (LogUtils.isNotEmpty(headline)) {
                            headlineView.setText(ViewUtils.formatText(headline));
                        }

                        headlineView.setVisibility(LogUtils.isNotEmpty(headline) ? View.VISIBLE : View.GONE);

                        View next = host.getNextButton();
                        if (next != null) {
                            // Each arrow is shown only when getAdjacentNews finds a neighbour that
                            // is not a load-more row.
                            next.setVisibility(getAdjacentNews(NavDirection.NEXT) != null ? View.VISIBLE : View.GONE);
                        }

                        View previous = host.getPreviousButton();
                        if (previous != null) {
                            previous.setVisibility(getAdjacentNews(NavDirection.PREVIOUS) != null ? View.VISIBLE : View.GONE);
                        }

                        String provider = details.getProvider();
                        if (LogUtils.isNotEmpty(provider)) {
                            providerView.setText("By " + provider);
                        }
                        providerView.setVisibility(LogUtils.isNotEmpty(provider) ? View.VISIBLE : View.GONE);

                        // Order of choice: a pending followed link wins, then plain-text content
                        // as a URL, then the PDF prompt, and otherwise HTML. Example: after the
                        // user tapped a link, a redraw of a plain-text article reloads that link,
                        // not the article.
                        String pendingUrl = newsSelection.getUrl();
                        if (LogUtils.isNotEmpty(pendingUrl)) {
                            pageStyle = "";
                            webView.loadUrl(pendingUrl);
                        } else if (details.isPlainText()) {
                            pageStyle = "";
                            webView.loadUrl(content);
                        } else if (details.isPdfContent()) {
                            pageStyle = "";
                            // Show the PDF dialog; its action saves and opens the news.
                            host.showDialog(65);
                            webView.loadUrl("");
                        } else {
                            // The content is wrapped with the style chosen by pickPageStyle, with
                            // the onNewsContent callback URL as its base URL.
                            webView.loadDataWithBaseURL(null, HtmlUtils.wrapHtml(content, pickPageStyle(content)), "text/html", "UTF-8", "http://news/mobileNewsDetailsURLCallBack#onNewsContent");
                        }

                        populateTickers();
                        applyBackground();
                        // Armed after loading so that, once this load completes, earlier history
                        // entries are cleared.
                        pendingHistoryClear = true;
                    }
                });
            }
        }

        private void populateTickers() {
            // Shown first and hidden again below when the article has no tickers.
            tickerContainer.setVisibility(View.VISIBLE);
            LayoutInflater inflater = host.getActivity().getLayoutInflater();
            ObjectVector tickers = getTickers();
            if (tickers != null && tickers.size() > 0) {
                // Rows are added once per article until resetWebView clears the flag, so a second
                // setDetails for the same article keeps the existing rows.
                if (!tickersAdded) {
                    for (Object o : tickers) {
                        try {
                            final NewsTickerData ticker = (NewsTickerData) o; // throws ClassCastException
                            if (ticker.isNews()) {
                                continue;
                            }

                            LinearLayout linearLayout = (LinearLayout) inflater.inflate(AppResources.LayoutIds.news_ticker_row, null);
                            TextView tickerSymbolText = (TextView) linearLayout.findViewById(AppResources.ViewIds.symbol_exch_text);
                            TextView companyNameText = (TextView) linearLayout.findViewById(AppResources.ViewIds.company_name_text);
                            // Colors the text up to the first space in the link color. Example:
                            // "ABC EXCH" colors "ABC" only, while a string with no space is
                            // colored in full.
                            int index = ticker.getUnderlying().indexOf(" ");
                            Spannable spannable = new SpannableString(ticker.getUnderlying());
                            ForegroundColorSpan colorSpan = new ForegroundColorSpan(linkColor);
                            spannable.setSpan(colorSpan, 0, index > -1 ? index : ticker.getUnderlying().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            tickerSymbolText.setText(spannable);
                            companyNameText.setText(ticker.getCompanyName());
                            linearLayout.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    host.selectTicker(ticker);
                                }
                            });
                            tickerContainer.addView(linearLayout);

                        } catch (ClassCastException e) {
                            LogUtils.logMessage("This should be a ticker, but it isn't");
                        }
                    }
                    tickersAdded = true;
                }
            } else {
                tickerContainer.setVisibility(View.GONE);
            }
        }

        protected String pickPageStyle(String content) {
            // Plain case-sensitive substring checks. Example: "<p>Hi</p>" matches none and gets
            // styleCss; "<font color=red>" contains " color=" and gets an empty style.
            boolean contentLookingForStyle = content.indexOf("<style") >= 0 || content.indexOf("<TABLE style") >= 0 || content.indexOf(" color=") >= 0 || content.indexOf(" style=") >= 0;
            if (!contentLookingForStyle) {
                // If the content has no styling of its own, inject the customized style
                pageStyle = styleCss;
            } else {
                // Else use no page style
                pageStyle = "";
            }
            return pageStyle;
        }

        protected void applyBackground() {
            // The theme background goes with the injected style, whose background-color it
            // matches; everything else gets white.
            if (!LogUtils.isEmpty(pageStyle)) {
                getWebView().setBackgroundColor(backgroundColor);
            } else {
                getWebView().setBackgroundColor(Color.WHITE);
            }
        }

        public Dialog createDialog(int id) {
            Dialog dialog = null;
            final NewsDetailsBuilder current = newsSelection.getCurrent();
            // Id 64 yields a dialog only for a plain-text current article: item 0 copies the URL
            // and item 1 opens it. Any other id, or a failed condition, returns null.
            if (id == 64 && current != null && current.isPlainText()) {
                String[] items = {ResourceLookup.getString(AppResources.StringRes.COPY_URL), ResourceLookup.getString(AppResources.StringRes.OPEN_IN_BROWSER)};
                AlertDialog.Builder builder = ViewUtils.createAlertBuilder(host.getContext());
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface di, int item) {
                        if (item == 0) { // Copy URL
                            ClipboardManager clipboard = (ClipboardManager) host.getSystemService(Context.CLIPBOARD_SERVICE);
                            clipboard.setText(current.getContent());
                        } else if (item == 1) { // Open in browser
                            getLinkLauncher().openUrl(current.getContent(), false);
                        }
                    }
                });
                dialog = builder.create();
            } else if (id == 65) {
                Runnable action = new Runnable() {
                    public void run() {
                        persistCurrentNews();
                    }
                };
                // The PDF dialog's action saves and opens whatever article is current when it
                // runs.
                dialog = NewsDialogs.createPdfReaderAction(host.getActivity(), action);
            } else if (id == 66) {
                dialog = NewsDialogs.createRelatedTickersDialog(getTickers(), host.getNewsHost(), host.getContext());
            }
            return dialog;
        }

        private void persistCurrentNews() {
            NewsDetailsBuilder details = newsSelection.getCurrent();
            NewsFileOpener.saveAndOpenNews(details, host.getContext());
        }

        public void prepareDialog(int id, Dialog dialog) {
            if (id == 66) {
                // The dialog must be the support-library AlertDialog built for id 66. Its adapter
                // is rebuilt on each prepare, so the list shows the current article's tickers.
                ListView relatedTickersList = ((AlertDialog) dialog).getListView();
                relatedTickersList.setAdapter(NewsDialogs.createTickersAdapter(getTickers(), host.getContext()));
            }
        }

        public boolean handleBackKey(int keyCode, KeyEvent event) {
            boolean handled = false;
            // Back first walks web history and returns false when there is nothing to go back to,
            // leaving the key to the caller. History is cleared after each article load, so this
            // walks only links followed within the article.
            if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
                webView.goBack();
                webView.postInvalidate();
                handled = true;
            }
            return handled;
        }

        public ObjectVector getTickers() {
            NewsFeed.NewsDetailsBuilder current = newsSelection.getCurrent();
            // Returns a fresh ObjectVector on each call, or null with no current article.
            return current != null ? new ObjectVector(current.getTickers()) : null;
        }

        /**
         * Follows the chain ids carried by the article itself, unlike navigate, which walks list
         * rows; a missing id leaves the selection unchanged.
         */
        public void goToNextNews() {
            NewsFeed.NewsDetailsBuilder current = newsSelection.getCurrent();
            String nextChainId = current != null ? current.getNextChainId() : null;
            if (LogUtils.isNotEmpty(nextChainId)) {
                newsSelection.setCurrentId(nextChainId);
            }
        }

        public void goToPreviousNews() {
            NewsDetailsBuilder current = newsSelection.getCurrent();
            String prevChainId = current != null ? current.getPrevChainId() : null;
            if (LogUtils.isNotEmpty(prevChainId)) {
                newsSelection.setCurrentId(prevChainId);
            }
        }


        public boolean handleUrl(String url) {
            boolean handled = false;
            if (url.startsWith("http://news/mobileNewsDetailsURLCallBack#onNextClicked")) {
                goToNextNews();
                handled = true;
            } else if (url.startsWith("http://news/mobileNewsDetailsURLCallBack#onPreviousClicked")) {
                goToPreviousNews();
                handled = true;
            } else if (url.startsWith("http://news/mobileNewsDetailsURLCallBack#onTickerClicked")) {
                String conId = null, exchange = null;
                // The URL must carry both fields after the prefix, as in prefix|conId|exchange. A
                // ticker matches on conId and on exchange, with a null exchange treated as empty.
                StringTokenizer tokenizer = new StringTokenizer(url, "|");
                tokenizer.nextToken(); // skip the callback prefix
                conId = tokenizer.nextToken();
                exchange = tokenizer.nextToken();
                for (Object object : getTickers()) {
                    NewsTickerData tickerData = (NewsTickerData) object;
                    if (LogUtils.equalsSafe(tickerData.getConId(), conId) && LogUtils.equalsSafe(LogUtils.nullToEmpty(tickerData.getExchange()), exchange)) {
                        host.selectTicker(tickerData);
                        return true;
                    }
                }
                LogUtils.logFailure("Failed to locate clicked ticker conid:" + conId + " exchange:" + exchange);
                // True even when no ticker matches, so the WebView does not try to load the
                // callback URL.
                return true;
            } else if (handleNewsContentUrl(url)) {
                handled = true;
            } else if (url.startsWith("mailto:")) {
                try {
                    getLinkLauncher().openUrl(url, false);
                } catch (Exception e) {
                    LogUtils.logError("Can't open email application.", e);
                    Toast.makeText(host.getContext(), ResourceLookup.getString(AppResources.StringRes.NO_APPLICATION_AVAILABLE_TO_SEND_EMAIL), Toast.LENGTH_LONG).show();
                }
                // Counts as handled whether or not an email app opened; on failure a toast tells
                // the user.
                handled = true;
            }
            // False makes LinkClient load the URL in the WebView and save it as the pending URL.
            return handled;
        }

        public boolean handleNewsContentUrl(String url) {
            boolean handled = false;
            // The prefix check is null-safe. Clearing the pending URL makes setDetails load the
            // article body again rather than a followed link.
            if (LogUtils.nullToEmpty(url).startsWith("http://news/mobileNewsDetailsURLCallBack#onNewsContent")) {
                newsSelection.setPendingUrl(null);
                setDetails(newsSelection.getCurrent());
                handled = true;
            }
            return handled;
        }

        public void destroy() {
            // Set first, so runnables already posted return early.
            destroyed = true;
            if (webView != null) {
                WebSettings settings = webView.getSettings();
                // Settings are turned off and both clients detached before destroy, so WebView
                // callbacks no longer reach linkClient and chromeClient.
                settings.setSupportZoom(false);
                settings.setJavaScriptEnabled(false);
                settings.setBuiltInZoomControls(false);
                webView.stopLoading();

                webView.clearAnimation();
                webView.setWebViewClient(null);
                webView.setWebChromeClient(null);

                webView.clearHistory();
                webView.clearCache(true);
                webView.destroyDrawingCache();
                webView.destroy();
                webView.removeAllViews();
                // The WebView must still have a parent here; it is detached after being destroyed.
                ViewGroup parentView = (ViewGroup) webView.getParent();
                parentView.removeView(webView);
            }
        }
    }
}
