/*
 * Bridges a WebDrivenView's WebView and its subscription. setupWebView configures the view and
 * registers this object as the JavaScript object "native". After each page finishes, it defines
 * sendToNativeApp and nativeHttpRequest in the page and then tells the host through
 * onNavigateBack. Calls from the page arrive in the @JavascriptInterface methods and go to the
 * subscription; native data goes back by evaluating sendToWebApp(...) or nativeHttpResponse(...)
 * on the UI thread. The first completed sendToWebApp reveals the web view and hides the loading
 * dots that are animated until then.
 */
package atws.activity.webdrv;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import app.LogUtils;

import atws.app.R;
import atws.shared.app.ClientEnvironment;
import atws.shared.lang.ResourceLookup;
import atws.shared.util.ViewUtils;

import pricing.TradingControl;

/**
 * Encapsulates the js calls between the native and the web sides:
 * <br>
 * -> sendToWebApp(data)
 * -> nativeHttpResponse
 * <br>
 * sendToNativeApp
 * nativeHttpRequest
 * <br>
 */
public class WebDrivenWebAppProcessor {

    private final WebDrivenView host;
    /**
     * Set once, on the UI thread, after the first sendToWebApp evaluation completes; it stops the
     * dots animation and keeps the view reveal from repeating.
     */
    private boolean loaded = false;
    /**
     * Last html handed to loadWebAppContent, or null after clearLoadedContent; volatile makes a
     * write visible to readers on other threads.
     */
    private volatile String loadedContent;

    private final Runnable dotsAnimator = new Runnable() {
        @Override
        public void run() {
            // Cycles the sign through "", ".", "..", "..." every 300 ms: a text shorter than 3
            // gets one more dot and "..." resets to empty; rescheduling stops once loaded is set
            // or the host reports content ready.
            if (!loaded && !host.isContentReady()) {
                final TextView tv = host.getLoadingSign();
                final CharSequence str = tv.getText();
                tv.setText(str.length() < 3 ? str + "." : "");
                tv.postDelayed(this, 300);
            }
        }
    };

    public WebDrivenWebAppProcessor(final WebDrivenView host) {
        this.host = host;
    }

    public void setupWebView(final Bundle savedInstanceState) {
        final WebView webView = host.getWebView();
        if (webView != null) {

            // The animation starts only when a web view exists, since host.getLoadingSign() is
            // used here without a null check.
            host.getLoadingSign().postDelayed(dotsAnimator, 300);

            configureSettings(webView.getSettings());

            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(final WebView view, final String url) {
                    super.onPageFinished(view, url);

                    // The two helper scripts are chained: nativeHttpRequest is defined only in the
                    // callback of the first evaluation, and host.onNavigateBack runs only after
                    // the second, so the host is told only once both functions exist in the page.
                    // Each function passes its argument through JSON.stringify before calling the
                    // native object.
                    webView.evaluateJavascript("javascript:function sendToNativeApp(data) { native.sendToNativeApp(JSON.stringify(data)); }",
                            new ValueCallback() {
                                public void onReceiveValue(final Object s) {
                                    injectNativeHttp((String) s);
                                }

                                public void injectNativeHttp(final String result) {
                                    final String script2 = "javascript:function nativeHttpRequest(data) { native.nativeHttpRequest(JSON.stringify(data)); }";
                                    webView.evaluateJavascript(script2, new ValueCallback() {
                                        public void onReceiveValue(final Object s) {
                                            onHttpScriptLoaded((String) s);
                                        }

                                        public void onHttpScriptLoaded(final String s) {
                                            host.onNavigateBack();
                                        }
                                    });
                                }
                            });

                }
            });

            webView.setWebChromeClient(createChromeClient());

            // The name must match the native.* calls in the injected scripts; the page can reach
            // only the @JavascriptInterface methods below.
            webView.addJavascriptInterface(this, "native");

            // Restores the history that the fragment's onSaveState saved, after the clients are
            // set.
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            }

            // When ClientEnvironment is null or hardware acceleration is off, the default
            // rendering settings stay.
            if (ClientEnvironment.instance() != null && ClientEnvironment.instance().isHardwareAccelerationEnabled()) {
                webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
                webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            }

            webView.setBackgroundColor(ViewUtils.getAttrColor(host.getRootView2(), android.R.attr.windowBackground));
        }
    }

    protected void configureSettings(final WebSettings webSettings) {
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // Converts the dimension from pixels to density-independent units, e.g. 32 px at density
        // 2.0 gives a default font size of 16.
        webSettings.setDefaultFontSize((int) (ResourceLookup.getDimensionPixels(R.dimen.cd_research_default) / ViewUtils.getDensity()));
    }

    public WebChromeClient createChromeClient() {
        return new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(final ConsoleMessage message) {
                final String str = String.format("JBC: %s line=%s", message.message(), message.lineNumber());
                switch (message.messageLevel()) {
                    case DEBUG:
                        LogUtils.logRecord(str);
                        break;
                    case ERROR:
                        LogUtils.logFailure(str);
                        break;
                    case LOG:
                        LogUtils.logValue(str, true);
                        break;
                    case WARNING:
                        LogUtils.logVerbose(str);
                        break;
                    case TIP:
                        LogUtils.logMessage(str);
                        break;
                }
                // Returning true marks each console message as handled after it is logged; levels
                // outside the switch are not logged.
                return true;
            }
        };
    }


    public void loadWebApp(final String uri) {
        final Activity activity = host.getHostActivity();
        final WebView browser = host.getWebView();
        if (activity != null && browser != null) {
            if (uri != null) {
                // important to run loadUrl on UI thread only
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The IB_THEME cookie is set to light or dark, following
                        // ViewUtils.isLightTheme(), for the URL before the page is loaded.
                        CookieManager.getInstance().setCookie(uri, "IB_THEME=" + (ViewUtils.isLightTheme() ? "light" : "dark"));
                        browser.loadUrl(uri);
                        LogUtils.logValue("web app loaded", true);
                    }
                });
            } else {
                // A null URL shows a short failure toast and finishes the host activity; with no
                // activity or web view, nothing happens at all.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, R.string.WEB_APP_LOADING_FAILED, Toast.LENGTH_SHORT).show();
                        activity.finish();
                        LogUtils.logValue("web app not loaded, url is null", true);
                    }
                });
            }
        }
    }

    /**
     * Loads the html of a downloaded web app file into the web view.
     */
    public void loadWebAppContent(final String html) {
        final Activity activity = host.getHostActivity();
        final WebView browser = host.getWebView();
        if (activity != null && browser != null && html != null) {
            // Stored before loading, so getLoadedContent returns it even while the load is still
            // queued on the UI thread.
            loadedContent = html;
            // important to run loadDataWithBaseURL on UI thread only
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The html is loaded as UTF-8 text/html with a null base URL and a null
                    // history URL.
                    browser.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
                    LogUtils.logValue("web app content loaded", true);
                }
            });
        }
    }

    public String getLoadedContent() {
        return loadedContent;
    }

    public void clearLoadedContent() {
        loadedContent = null;
    }

    public void sendToWebApp(final String data) {
        if (data != null) {
            // data is inserted into the script unquoted, so it must already be a valid JavaScript
            // expression such as JSON text; null data sends nothing.
            final String script = "javascript:sendToWebApp(" + data + ")";
            final Activity activity = host.getHostActivity();
            final WebView browser = host.getWebView();
            if (activity != null && browser != null) {
                // important to run evaluateJavascript on UI thread only
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        browser.evaluateJavascript(
                                script,
                                new ValueCallback() {
                                    public void onReceiveValue(final Object s) {
                                        onSendResult((String) s);
                                    }

                                    public void onSendResult(final String result) {
                                        // The payload is logged only while a login is pending.
                                        if (TradingControl.isLoginPending()) {
                                            LogUtils.logValue("sendToWebApp; data = " + data, true);
                                        }
                                        // Only the first completed send reveals the web view and
                                        // hides the loading sign.
                                        if (!loaded) {
                                            browser.setVisibility(View.VISIBLE);
                                            host.getLoadingSign().setVisibility(View.GONE);
                                            loaded = true;
                                        }
                                    }
                                });
                    }
                });
            }
        }
    }

    public void sendHttpResponse(final String jsonStr) {
        if (jsonStr != null) {
            // Hands a reply to the page's nativeHttpResponse function, the counterpart of
            // nativeHttpRequest; no result callback is used.
            final String script = "javascript:nativeHttpResponse(" + jsonStr + ")";
            final Activity activity = host.getHostActivity();
            final WebView browser = host.getWebView();
            if (activity != null && browser != null) {
                // important to run evaluateJavascript on UI thread only
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        browser.evaluateJavascript(script, null);
                    }
                });
            }
        }
    }

    /**
     * Called by the page through the native object, on a WebView background thread rather than the
     * UI thread.
     */
    @JavascriptInterface
    public void sendToNativeApp(String jsonData) {
        // A null payload is replaced by the text "data is null", so the subscription still
        // receives a message.
        if (null == jsonData) {
            jsonData = "data is null";
        }
        final WebDrivenSubscription subscription = host.getSubscription();
        if (null != subscription) {
            subscription.handleMessage(jsonData);
        } else {
            LogUtils.logFailure("WebDrivenWebAppProcessor.sendToNativeApp failed due null subscription");
        }
        LogUtils.logValue("sendToNativeApp", true);
    }

    @JavascriptInterface
    public void nativeHttpRequest(final String json) {
        // Null requests are dropped silently; the rest go to the subscription, and
        // sendHttpResponse is the path back to the page's nativeHttpResponse function.
        if (json != null) {
            final WebDrivenSubscription subscription = host.getSubscription();
            if (null != subscription) {
                subscription.sendHttpRequest(json);
            } else {
                LogUtils.logFailure("WebDrivenWebAppProcessor.nativeHttpRequest failed due null subscription");
            }
        }
    }
}
