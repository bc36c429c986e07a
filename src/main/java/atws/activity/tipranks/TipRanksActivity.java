/*
 * Shows two web pages for one ticker, an analyst-coverage page and a sentiment-analysis page, in a
 * web view under a two-tab strip, or a fallback screen with an install button when the web view
 * layout cannot be inflated. Selecting a tab sets linkType and calls loadLink, which asks the
 * shared TipRanksUrlFormer instance for a URL. When the token is stale, loadLink fetches a new one
 * and retries; when the instance is gone, it re-requests the links and retries. historyPending
 * makes the next finished page clear web history, so Back then leaves the screen instead of
 * returning to the other tab's page.
 */
package atws.activity.tipranks;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import app.LogUtils;

import atws.activity.base.BaseActivity;
import atws.activity.menu.PendingActionHost;
import atws.app.R;
import atws.app.SessionClient;
import atws.helper.ActivityUtils;
import atws.shared.activity.pageconfig.PageConfigMenuItem;
import atws.shared.activity.pageconfig.MenuItemsProvider;
import atws.shared.lang.ResourceLookup;
import atws.shared.ui.component.GuardedWebView;
import atws.shared.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class TipRanksActivity extends BaseActivity implements PendingActionHost, MenuItemsProvider {
    private GuardedWebView webView;
    private TabLayout tabLayout;
    private ProgressBar progressBar;
    /**
     * Last selected page type; saved in onSaveState and reused by the retry after links are
     * re-requested.
     */
    private TipRanksUrlFormer.LinkType linkType;
    /**
     * True from a tab selection until the next onPageFinished; while it is set, Back closes the
     * screen instead of walking web history.
     */
    private boolean historyPending;
    private String ticker;
    /**
     * Theme window background painted behind the tab pages; replaced by white once a link inside a
     * page is followed.
     */
    private int backgroundColor;

    @Override
    protected int getTitleLayoutId() {
        return R.layout.window_title_default_back_3dot;
    }

    @Override
    protected boolean usesCustomTheme() {
        return true;
    }

    @Override
    protected boolean allowsMaxWidth() {
        return false;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        boolean webviewAvailable = true;

        View content;
        // If this inflation throws, the fallback layout is used and webviewAvailable stays false,
        // so webView, tabLayout and progressBar remain null for the rest of the activity.
        try {
            content = getLayoutInflater().inflate(R.layout.tipranks_activity, null);
        } catch (Exception e) {
            LogUtils.logError("Unable to initialize webview", e);
            webviewAvailable = false;
            content = getLayoutInflater().inflate(R.layout.no_webview, null);
            final Button button = (Button) content.findViewById(R.id.install_button);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String url = ViewUtils.marketUrl("com.google.android.webview");
                    if (url != null) {
                        SessionClient.getInstance().openUrl(url, false);
                    } else {
                        LogUtils.logFailure("Unable to open app market! " + url);
                    }
                }
            });
        }
        setContentView(content);
        View navigationView = getToolbar().getNavigationView();
        backgroundColor = ViewUtils.getThemeColor(TipRanksActivity.this, android.R.attr.windowBackground);
        if (webviewAvailable) {
            tabLayout = (TabLayout) findViewById(R.id.tabs);
            // Tabs are added unselected so nothing loads until a tab is selected further down from
            // saved state or intent extras; position 0 maps to COVERAGE and 1 to ANALYSIS in the
            // listener.
            tabLayout.addTab(tabLayout.newTab().setText(R.string.ANALYST_RATINGS), false);
            tabLayout.addTab(tabLayout.newTab().setText(R.string.SENTIMENT_NEWS), false);
            tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    switch (tab.getPosition()) {
                        case 0:
                            linkType = TipRanksUrlFormer.LinkType.COVERAGE;
                            break;
                        case 1:
                            linkType = TipRanksUrlFormer.LinkType.ANALYSIS;
                            break;
                    }
                    // Restores the theme background that a followed link may have replaced with
                    // white.
                    webView.setBackgroundColor(backgroundColor);
                    loadLink(linkType);
                    historyPending = true;
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                    // Reselecting reloads the tab's start page, which also brings the user back
                    // from pages reached through links.
                    onTabSelected(tab);
                }
            });
            progressBar = (ProgressBar) findViewById(R.id.header_ProgressBar);
            webView = (GuardedWebView) findViewById(R.id.tws_web_view);
            webView.setBackgroundColor(backgroundColor);
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView webview, int progress) {
                    // The bar shows while progress is below 100 and hides when it reaches 100.
                    ActivityUtils.setVisibleOrGone(progressBar, progress < 100);
                    progressBar.setProgress(progress);
                }
            });
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    // Clearing here drops the previous tab's pages, so the new tab page becomes
                    // the root of back navigation.
                    if (historyPending) {
                        historyPending = false;
                        webView.clearHistory();
                    }
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Pages reached by following links are shown on white instead of the theme
                    // background.
                    webView.setBackgroundColor(Color.WHITE);
                    view.loadUrl(url);
                    return false;
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    super.onReceivedError(view, errorCode, description, failingUrl);
                    Toast.makeText(TipRanksActivity.this, ResourceLookup.getString(R.string.LOADING_DATA_FAILED), Toast.LENGTH_SHORT).show();
                    LogUtils.logFailure("Received error while loading page: " + description);
                }
            });
            WebSettings settings = webView.getSettings();
            // Every page is fetched from the network rather than from the cache.
            settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
        }
        navigationView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Calls the base implementation directly, skipping the web-history step of
                        // onBackPressed, so the toolbar button always leaves the screen.
                        TipRanksActivity.super.onBackPressed();
                    }
                });
        // A tab saved in instance state wins over the one passed in the intent extras.
        String savedTab = null;
        if (savedInstanceState != null) {
            savedTab = savedInstanceState.getString("tipranks_widget");
        }
        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                if (savedTab == null) {
                    savedTab = bundle.getString("tipranks_widget");
                }
                CharSequence[] choices = bundle.getCharSequenceArray("tipranks_widget_availability");
                // With fewer than two available choices, the tab strip is hidden; a tab is still
                // selected below, so its page still loads.
                if (choices.length < 2 && tabLayout != null) {
                    tabLayout.setVisibility(View.GONE);
                }
                ticker = bundle.getString("ticker");
            }

        }
        // A saved name matching neither COVERAGE nor ANALYSIS, such as SUPPORT, selects no tab,
        // and no page is loaded.
        if (savedTab != null && webviewAvailable) {
            if (savedTab.equals(TipRanksUrlFormer.LinkType.COVERAGE.name())) {
                tabLayout.getTabAt(0).select();
            } else if (savedTab.equals(TipRanksUrlFormer.LinkType.ANALYSIS.name())) {
                tabLayout.getTabAt(1).select();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back walks web history only after the tab page has finished loading and its history was
        // cleared.
        if (webView != null && webView.canGoBack() && !historyPending) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void runWhenReady(Runnable runnable) {
        // Runs the action at once on the caller's thread; this screen has no pending setup to wait
        // for.
        runnable.run();
    }

    @Override
    protected void onSaveState(Bundle outState) {
        // linkType stays null until a tab is selected; in that case no tab is saved.
        if (linkType != null) {
            outState.putString("tipranks_widget", linkType.name());
        }
        super.onSaveState(outState);
    }

    @Override
    protected void resumeDelegate() {
        super.resumeDelegate();
    }

    private void loadLink(final TipRanksUrlFormer.LinkType type) {
        final TipRanksUrlFormer former = TipRanksUrlFormer.getInstance();
        if (former != null) {
            try {
                // Tabs stay disabled only while a token request is running; on the direct path
                // they are re-enabled right after the load starts.
                tabLayout.setEnabled(false);
                webView.loadUrl(former.buildUrl(type, ticker));
                tabLayout.setEnabled(true);
            } catch (TipRanksUrlFormer.TokenNotValidException e) {
                former.startRequest(new TipRanksUrlFormer.LinkRequest(former.getApiUrl()) {
                    @Override
                    public void onComplete(int code, String response, String url) {
                        tabLayout.setEnabled(true);
                        super.onComplete(code, response, url);
                    }

                    @Override
                    public void onSuccess(String response) {
                        // the body is read line by line, each line ending in a newline
                        former.setToken(response.trim());
                        loadLink(type);
                    }
                });
            }
        } else {
            // getInstance returns null after the cache is cleared or an incomplete link list; the
            // retry reads the current linkType field rather than the type argument.
            LogUtils.logFailure("TipRanks link cache was cleared, re-requesting links");
            TipRanksUrlFormer.requestLinks(new Runnable() {
                @Override
                public void run() {
                    loadLink(linkType);
                }
            });
        }
    }

    @Override
    public List<PageConfigMenuItem<?>> getItems() {
        List<PageConfigMenuItem<?>> menuItems = new ArrayList<>();

        Runnable r = new Runnable() {
            @Override
            public void run() {
                if (webView != null) {
                    // Opens whatever page the web view currently shows, which may be a followed
                    // link rather than the tab's own URL.
                    SessionClient.getInstance().openUrl(webView.getUrl(), false);
                }
            }
        };
        menuItems.add(new PageConfigMenuItem<Object>(ResourceLookup.getString(R.string.OPEN_IN_BROWSER), PageConfigMenuItem.MenuItemType.ACTION, r, null, "OpenInBrowser"));
        return menuItems;
    }
}
