/*
 * Shows a web page whose URL and caption come from the intent extras inside a GuardedWebView, with
 * a progress bar in the header. If inflating the web view layout throws, a fallback layout is
 * shown whose button opens the app market page for the system WebView. Links recognised as SSO
 * links are handed to SsoAuthenticator instead of being loaded, downloads are passed to ViewUtils,
 * and the back key walks the page history first. The url, callback and allowExternalNavigation
 * fields are filled in setUpViews and read later by the download listener and the open in browser
 * menu item. The "Research" and "showInternal" boolean extras choose the layout and turn on
 * JavaScript and DOM storage.
 */
package atws.activity.links;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import atws.activity.base.BaseActivity;
import atws.activity.menu.PendingActionHost;
import atws.app.R;
import atws.app.SessionClient;
import atws.shared.activity.pageconfig.PageConfigMenuItem;
import atws.shared.activity.pageconfig.MenuItemsProvider;
import atws.shared.lang.ResourceLookup;
import atws.shared.sso.SsoAuthenticator;
import atws.shared.ui.component.GuardedWebView;
import atws.shared.util.ViewUtils;
import atws.helper.ActivityUtils;
import sso.SsoAction;
import app.LogUtils;
import com.connection.util.BaseUtils;

import java.util.ArrayList;
import java.util.List;

public class WebViewActivity extends BaseActivity implements PendingActionHost, MenuItemsProvider {

    /**
     * Both view fields stay null when the fallback layout is used, which is why onBackPressed
     * checks webView for null.
     */
    private ProgressBar progressBar;
    private GuardedWebView webView;
    private String url;
    /**
     * Optional action taken from the intent; when set, open in browser runs it instead of opening
     * the url.
     */
    private SsoAction callback;
    /**
     * Stays false unless the intent has extras; with extras it defaults to true when the key is
     * absent.
     */
    private boolean allowExternalNavigation;

    @Override
    protected int getTitleLayoutId() {
        return R.layout.window_title_default_back_3dot;
    }

    @Override
    protected boolean usesCustomTheme() {
        return true;
    }

    /**
     * The nav menu is offered only while the session holds login info.
     */
    @Override
    protected boolean hasNavMenu() {
        return SessionClient.instance().hasLoginInfo();
    }

    @Override
    protected boolean allowsMaxWidth() {
        return false;  //WEB view activity should have no max width
    }

    @Override
    protected void setUpViews(Bundle savedInstanceState) {
        View v;
        // Records whether the web view layout inflated, so the web view setup and loadUrl below
        // are skipped on the fallback layout.
        boolean found;
        try {
            // Research mode uses the guarded web view layout, and every other mode uses the
            // standard one.
            v = getLayoutInflater().inflate(isResearchMode() ? R.layout.guarded_webview_activity : R.layout.tws_webview_activity, null);
            found = true;
        } catch (Exception e) {
            LogUtils.logError("Unable to initialize webview", e);
            v = getLayoutInflater().inflate(R.layout.no_webview, null);
            ((Button) v.findViewById(R.id.install_button)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String marketUrl = ViewUtils.getMarketUrl("com.google.android.webview");
                    if (marketUrl != null) {
                        SessionClient.instance().openUrl(marketUrl, false);
                    } else {
                        BaseUtils.warning("Unable to open app market! " + marketUrl);
                    }
                }
            });
            found = false;
        }

        setContentView(v);
        View navigationView = getToolbar().getNavigationView();
        TextView titleView = (TextView) getToolbar().getTitleView();

        if (found) {
            progressBar = (ProgressBar) findViewById(R.id.header_ProgressBar);
            webView = (GuardedWebView) findViewById(R.id.tws_web_view);
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    // The bar stays visible while loading is under 100 percent; for example, 40
                    // shows it at 40, and 100 hides it.
                    ActivityUtils.setVisibleOrGone(progressBar, newProgress < 100);
                    progressBar.setProgress(newProgress);
                }
            });

            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Returning true stops the WebView from loading SSO links itself; every other
                    // URL returns false and loads in place.
                    if (SsoAction.isSsoLink(url)) {
                        SsoAuthenticator.handleSsoLink(view.getContext(), url);
                        return true;
                    }
                    return false;
                }
            });

            webView.setDownloadListener(new DownloadListener() {
                @Override
                public void onDownloadStart(String url, String s1, String s2, String s3, long l) {
                    // When the pending download URL matches this page's URL, or both are empty,
                    // the pending value is cleared and the screen finishes; the download is
                    // started either way.
                    if (BaseUtils.equalsOrBothEmpty(ViewUtils.pendingDownloadUrl, WebViewActivity.this.url)) {
                        ViewUtils.pendingDownloadUrl = null;  // reset pending url
                        WebViewActivity.this.finish();
                    }
                    ViewUtils.startDownload(url);
                }
            });

            WebSettings webSettings = webView.getSettings();
            // Pages are always fetched fresh rather than from the WebView cache.
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            if (isResearchMode())
                webSettings.setJavaScriptEnabled(true);

            // Internal mode turns on JavaScript and DOM storage, and research mode turns on
            // JavaScript only.
            if (isInternalMode()) {
                webSettings.setJavaScriptEnabled(true);
                webSettings.setDomStorageEnabled(true);
            }
        }

        navigationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toolbar back button calls the base back handling directly, so it leaves the
                // screen without stepping back through the page history.
                WebViewActivity.super.onBackPressed();
            }
        });

        // Cleared first so that the callback from an earlier setup does not survive when the new
        // intent has none.
        callback = null;
        Intent intent = getIntent();
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                allowExternalNavigation = extras.getBoolean("atws.activity.allow.navigation.to.external.browser", true);
                // Without the caption extra, getCharSequence returns null and the title is set to
                // null.
                titleView.setText(extras.getCharSequence("atws.activity.links.webviewCaption"));
                url = extras.getString("atws.activity.links.webviewUrl");
                if (found)
                    webView.loadUrl(url);
                // The callback is read only when the key is present, so an intent without it
                // leaves the open in browser item opening the url.
                if (extras.containsKey("atws.activity.links.webview.callback"))
                    callback = (SsoAction) extras.getSerializable("atws.activity.links.webview.callback");
            }
        }
    }

    private boolean isResearchMode() {
        return hasExtraFlag("Research");
    }

    private boolean isInternalMode() {
        return hasExtraFlag("showInternal");
    }

    /**
     * Reads a boolean extra by key; a missing intent, missing extras or a missing key all give
     * false.
     */
    private boolean hasExtraFlag(String key) {
        Intent intent = getIntent();
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                boolean internal = extras.getBoolean(key);
                if (internal)
                    return true;
            }
        }
        return false;
    }


    /**
     * Goes back to the previous item in the web history when the device back button is pressed.
     */
    @Override
    public void onBackPressed() {
        if ((webView != null) && (webView.canGoBack())) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

     /**
      * The list is empty when external navigation is off, so no open in browser item appears.
      */
     @Override
    public List<PageConfigMenuItem<? extends Object>> getItems() {
        List<PageConfigMenuItem<? extends Object>> list = new ArrayList<PageConfigMenuItem<? extends Object>>();
        if (allowExternalNavigation) {
            list.add(new PageConfigMenuItem<Object>(ResourceLookup.getString(R.string.OPEN_IN_BROWSER), PageConfigMenuItem.MenuItemType.ACTION, new Runnable() {
                public void run() {
                    if (callback != null) {
                        // With a callback, the SSO action is run and this screen closes; without
                        // one, the loaded URL opens externally and this screen stays.
                        SsoAuthenticator.runSsoAction(callback, false);
                        finish();
                    } else {
                        SessionClient.instance().openUrl(url, false);
                    }
                }
            }, null, "OpenInBrowser"));
        }
        return list;
    }

    /**
     * PendingActionHost interface method
     */
    @Override
    public void runWhenReady(Runnable runnable) {
        // No waiting is needed here: the runnable runs at once on the calling thread.
        runnable.run();
    }
}
