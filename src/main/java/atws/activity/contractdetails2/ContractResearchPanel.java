/*
 * Shows a contract's research HTML in a WebView, or an install prompt for the system WebView when
 * no WebView can be inflated. The constructor builds one of the two layouts and records which one
 * in webViewAvailable, and every later call checks that flag. loadData2 asks researchData for
 * HTML; when none is cached, it requests it and shows a loading page. showData2 only redraws HTML
 * that is already present. Both end in showHtml, which keeps the caller's onLoaded in
 * pendingOnLoaded until the WebChromeClient reports full progress, and SsoLinkClient handles link
 * clicks.
 */
package atws.activity.contractdetails2;

import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.LogUtils;

import atws.activity.tipranks.TipRanksUrlFormer;
import atws.app.R;
import atws.app.SessionClient;
import atws.shared.lang.ResourceLookup;
import atws.shared.sso.SsoAuthenticator;
import atws.shared.ui.component.GuardedWebView;
import atws.shared.util.ViewUtils;

import news.HtmlUtils;

import sso.SsoAction;

public class ContractResearchPanel {

    private final LinearLayout container;
    private final String emptyHtml;
    /**
     * Null when the web layout failed to inflate, and again after destroyWebView; showHtml and
     * applyBottomPadding check for that.
     */
    private WebView researchView;
    private View tipRanksContainer;
    private TextView analystRatingsView;
    private TextView sentimentNewsView;
    /**
     * Callback for the page now loading; showHtml sets it, and it runs once, 200 ms after progress
     * reaches 100.
     */
    private Runnable pendingOnLoaded;
    private ContractDetailsSubscription researchData;
    /**
     * Set only after the web layout inflates, and it stays true after destroyWebView, so
     * getVisibleView then returns a null researchView.
     */
    private boolean webViewAvailable;

    public View getContainer() {
        return container;
    }

    /**
     * The view that shows the research: the web view, or the install prompt without one.
     */
    public View view() {
        return getVisibleView();
    }

    /**
     * The container of the install prompt shown when there is no web view.
     */
    public View errorView() {
        return container;
    }

    public void destroy() {
        destroyWebView();
    }

    public void loadData(Runnable onLoaded) {
        loadData2(onLoaded);
    }

    public void showData(Runnable onLoaded) {
        showData2(onLoaded);
    }

    /**
     * Keeps the given height in pixels free below the research text.
     */
    public void setBottomPadding(int px) {
        // Converts pixels to dp because applyBottomPadding takes dp: 90 px at density 3.0 rounds
        // to 30 dp.
        applyBottomPadding(Math.round(px / container.getResources().getDisplayMetrics().density));
    }

    public View getVisibleView() {
        return webViewAvailable ? researchView : container;
    }

    /**
     * Replaces the WebViewClient set in the constructor; the new client still routes link clicks
     * through the SSO handler.
     */
    public void applyBottomPadding(int paddingSizeDp) {
        // Turned back into pixels because the injected CSS value is in px.
        final int px = ViewUtils.dpToPx(paddingSizeDp);
        if (researchView != null) {
            // Each finished page gets its body's bottom padding set through JavaScript, which the
            // constructor enables, so the padding holds for every later load; with no web view
            // this does nothing.
            researchView.setWebViewClient(new SsoLinkClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    view.loadUrl("javascript:(function(){document.body.style.paddingBottom = '" + px + "px'})();");
                }
            });
        }
    }

    public ContractResearchPanel(final ContractDetailsActivity2 activity) {
        int primaryTextColor = ViewUtils.getThemeColor(activity, R.attr.primary_text);
        // The loading page uses the theme's primary text color, and its run of line breaks gives
        // it some height before the research arrives.
        emptyHtml = "<html><body><center><font color=" + HtmlUtils.toHexColor(primaryTextColor) + ">" + ResourceLookup.getString(R.string.LOADING) +
                "</font></center><br/><br/><br/><br/><br/><br/><br/><br/></body></html>";

        container = (LinearLayout) activity.findViewById(R.id.contract_research_container);

        FrameLayout webcontainer = (FrameLayout) container.findViewById(R.id.web_container);
        View webItem;

        webViewAvailable = false;
        LayoutInflater inflater = activity.getLayoutInflater();
        // Inflating the web layout can throw when no usable WebView is installed; the flag is set
        // only after inflation succeeds, so a failure leaves the panel on the install prompt.
        try {
            webItem = inflater.inflate(R.layout.contract_research_new, null);
            webItem.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            webViewAvailable = true;
        } catch (Exception e) {
            LogUtils.logError("Unable to initialize webview", e);

            webItem = inflater.inflate( R.layout.no_webview, null );

            Button install_button = (Button) webItem.findViewById(R.id.install_button);

            install_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the store page for the system WebView package; a null market URL is
                    // only logged.
                    String marketUrl = ViewUtils.getMarketUrl( "com.google.android.webview");

                    if (marketUrl != null) {
                        SessionClient.getInstance().openMarketUrl(marketUrl, false);
                    } else {
                        LogUtils.logFailure( "Unable to open app market! " + marketUrl );
                    }
                }
            });
        }
        // Whichever layout was inflated replaces anything already in the web container.
        webcontainer.removeAllViews();
        webcontainer.addView(webItem);

        if (webViewAvailable) {
            researchData = activity.getSubscription();

            researchView = (WebView) container.findViewById(R.id.research_view);
            researchView.setBackgroundColor(ViewUtils.getThemeColor(activity, android.R.attr.windowBackground));
            // Initial height is four times the ct_ord_btn_txt_size dimension.
            researchView.getLayoutParams().height = ResourceLookup.getDimensionPixels(R.dimen.ct_ord_btn_txt_size) * 4;

            WebSettings webSettings = researchView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            // No-cache mode, the disabled app cache and the clearCache call below keep pages from
            // being served from a stored copy.
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            // The dimension is read in pixels and divided by density to get a density-independent
            // size: 48 px at density 3.0 gives 16.
            webSettings.setDefaultFontSize((int) (ResourceLookup.getDimensionPixels(R.dimen.cd_research_default) / ViewUtils.getDensity()));
            webSettings.setAppCacheEnabled(false);

            researchView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    LogUtils.logRecord("researchView.onProgressChanged() newProgress=" + newProgress);
                    // run the pending callback shortly after loading completes
                    if (newProgress == 100 && pendingOnLoaded != null) {
                        // Copied to a local because the field is cleared right after, so a second
                        // report of 100 does not run the same callback again.
                        final Runnable runnable = pendingOnLoaded;
                        researchView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                runnable.run();
                            }
                        }, 200);
                        pendingOnLoaded = null;
                    }
                }

                @Override
                public boolean onJsAlert(WebView view, String url, String message, final JsResult js) {
                    // The alert text goes to researchData instead of a system dialog; returning
                    // true marks it handled, and the script's alert is released when the result is
                    // cancelled 300 ms later.
                    researchData.showJsAlert(message);
                    view.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            js.cancel();
                        }
                    }, 300);
                    return true;
                }
            });

            researchView.setWebViewClient(new SsoLinkClient());

            GuardedWebView.attachDownloadListener(researchView);
            researchView.clearCache(true);

            tipRanksContainer = container.findViewById(R.id.tipranks_container);
            analystRatingsView = (TextView) tipRanksContainer.findViewById(R.id.tipranks_analyst_ratings);
            sentimentNewsView = (TextView) tipRanksContainer.findViewById(R.id.tipranks_sentiment_news);

            analystRatingsView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The link list holds the clicked type first and adds the other type only when
                    // its view is visible: with sentiment news shown this gives COVERAGE then
                    // ANALYSIS, otherwise COVERAGE alone.
                    CharSequence[] links = new CharSequence[sentimentNewsView.getVisibility() == View.VISIBLE ? 2: 1];
                    links[0] = TipRanksUrlFormer.LinkType.COVERAGE.name();
                    if (links.length == 2) {
                        links[1] = TipRanksUrlFormer.LinkType.ANALYSIS.name();
                    }

                    activity.openTipRanks(TipRanksUrlFormer.LinkType.COVERAGE, links);
                }
            });

            sentimentNewsView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Mirror of the analyst ratings handler, with ANALYSIS first and COVERAGE
                    // added when the ratings view is visible.
                    CharSequence[] links = new CharSequence[analystRatingsView.getVisibility() == View.VISIBLE ? 2: 1];
                    links[0] = TipRanksUrlFormer.LinkType.ANALYSIS.name();
                    if (links.length == 2) {
                        links[1] = TipRanksUrlFormer.LinkType.COVERAGE.name();
                    }

                    activity.openTipRanks(TipRanksUrlFormer.LinkType.ANALYSIS, links);
                }
            });
        }
    }

    public void destroyWebView() {
        // Without a web view there is nothing to destroy; nulling the field makes showHtml and
        // applyBottomPadding skip the destroyed view.
        if (webViewAvailable) {
            researchView.destroy();
            researchView = null;
        }
    }

    public void loadData2(Runnable onLoaded) {
        if (webViewAvailable) {
            String researchHtml = researchData.getResearchHtml();
            LogUtils.logRecord("loadData() researchHtml.isNull=" + LogUtils.isNullOrEmpty(researchHtml));
            // With no HTML yet, research is requested for the container's current width and the
            // loading page is shown meanwhile, so onLoaded fires when that page finishes, not when
            // the research arrives.
            if (researchHtml == null) {
                int width = container.getWidth();
                researchData.requestResearch( width);
                researchHtml = emptyHtml;
            }
            showHtml(researchHtml, onLoaded);
        }
    }

    public void showData2(Runnable onLoaded) {
        if (webViewAvailable) {
            String researchHtml = researchData.getResearchHtml();
            LogUtils.logRecord("showData() researchHtml.isNull=" + LogUtils.isNullOrEmpty(researchHtml));
            // Unlike loadData2, missing HTML does nothing here: no request is made, and onLoaded
            // is neither stored nor run.
            if (researchHtml != null) {
                showHtml(researchHtml, onLoaded);
            }
        }
    }

    protected void showHtml(String researchHtml, Runnable onLoaded) {
        if (researchView != null) {
            // The TipRanks block and its two links follow researchData's flags on every show, so
            // they can change with each new page.
            ViewUtils.setVisible(tipRanksContainer, researchData.onDisconnected());
            ViewUtils.setVisible(analystRatingsView, researchData.getPriceLadder());
            ViewUtils.setVisible(sentimentNewsView, researchData.isTipRanksSupported());

            // Only the first 40 characters go to the log.
            String str = researchHtml.length() > 40 ? researchHtml.substring(0, 40) : researchHtml;
            LogUtils.logRecord("showDataInt() researchView.height=" + researchView.getHeight() + "; str=" + str);

            // A callback still waiting from an earlier load is posted to run now, so each caller's
            // callback runs even when a newer load replaces the page before it finishes.
            Runnable previousOnLoaded = pendingOnLoaded;
            pendingOnLoaded = onLoaded;

            if (previousOnLoaded != null) {
                researchView.post(previousOnLoaded);
            }
            // The page is loaded from the string with the given base URL and a null history URL.
            researchView.loadDataWithBaseURL("fake://not/needed", researchHtml, "text/html", "utf-8", null);
        }
    }

    /** Routes link clicks through the SSO handler. */
    private static class SsoLinkClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            LogUtils.logRecord("Opening sso link: " + url);
            if (!url.startsWith("sso://")) {
                SsoAuthenticator.runSsoAction(SsoAction.taMarketData, true);
            } else {
                SsoAuthenticator.handleSsoLink(view.getContext(), url);
            }
            return true;
        }
    }
}
