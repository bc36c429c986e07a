/*
 * Fragment that shows the web app in a GuardedWebView and links three parts: the subscription,
 * which createSubscription builds lazily; the WebDrivenWebAppProcessor, which talks to the page's
 * JavaScript; and the host activity. createView inflates the layout only when TwsWebView.init()
 * succeeds and otherwise shows an install-WebView screen, then hands the found views to the
 * processor. The busy flag lets the processor's page-ready callback reach
 * subscription.onDisconnected once per load, and loadUrl, loadData, cleanup and resetLoading
 * reopen it. Outgoing data and HTTP replies go through the processor, and the subscription
 * supplies dialog id 128.
 */
package atws.activity.webdrv;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import app.LogUtils;

import atws.activity.base.BaseFragment;
import atws.app.R;
import atws.app.SessionClient;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.ui.component.GuardedWebView;
import atws.shared.ui.component.TwsWebView;
import atws.shared.util.ViewUtils;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Abstract class in order to show WebView, implement "native mobile call".
 */
public abstract class WebDrivenFragment<T extends WebDrivenSubscription<?>> extends BaseFragment<T> implements WebDrivenView, WebDrivenCallbacks, WebDrivenConsumer {

    /**
     * Null when the web view could not be set up; getUrl, onSaveState and the processor check for
     * that.
     */
    private GuardedWebView webView;
    private ViewGroup container;
    /**
     * Written by setSubscription, createView and releaseLifecycle; the public getters go through
     * releaseLifecycle, so callers get one created on first use.
     */
    private WebDrivenSubscription subscription;
    private TextView loadingSign;

    /**
     * True once a page-ready notification has been handled and not yet reset; it makes
     * onNavigateBack call onDisconnected only once per cycle.
     */
    private final AtomicBoolean busy = new AtomicBoolean(false);
    /**
     * Built during construction through the overridable createProcessor, so an override runs
     * before any subclass field initializers.
     */
    private final WebDrivenWebAppProcessor processor = createProcessor();

    protected abstract WebDrivenSubscription createSubscription(final Bundle savedInstanceState);

    @Override
    public String getUrl() {
        // Returns the URL the current page was first requested with, or null when no web view
        // exists.
        return webView != null ? webView.getOriginalUrl() : null;
    }

    protected void setSubscription(final T content) {
        subscription = content;
    }

    @Override
    protected void initFragment(final Bundle savedInstanceState) {
        // intentionally empty: super.initFragment(savedInstanceState) is not called for this fragment
    }

    @Override
    protected View createView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        boolean inflated = true;
        try {
            if (TwsWebView.init()) { //Making sure CookieManager has initialized beforehand.
                this.container = (ViewGroup) inflater.inflate(getLayoutId(), null);
            } else {
                LogUtils.logFailure("CookieManager was not initialized");
                showWebViewMissing(inflater);
                inflated = false;
            }
        } catch (Exception e) {
            LogUtils.logError("Unable to initialize webview", e);
            showWebViewMissing(inflater);
            inflated = false;
        }
        // Views are looked up and the processor set up only for the real layout; the fallback
        // layout has no web view, so getWebView stays null and the processor's calls do nothing.
        if (inflated) {
            this.webView = (GuardedWebView) this.container.findViewById(R.id.tws_web_view);
            this.loadingSign = (TextView) this.container.findViewById(R.id.loading_sign);
            processor.setupWebView(savedInstanceState);
        }
        // Runs on both paths, so the subscription exists even when the web view is missing.
        subscription = releaseLifecycle();
        return this.container;
    }

    protected int getLayoutId() {
        return R.layout.web_driven_layout;
    }

    /**
     * Could be overridden in order to use another processor for the embedded web page.
     */
    public WebDrivenWebAppProcessor createProcessor() {
        return new WebDrivenWebAppProcessor(this);
    }

    @Override
    public void onNavigateBack() {
        // getAndSet lets only the first call after a reset notify the subscription; later calls
        // are ignored until loadUrl, loadData, cleanup or resetLoading clears the flag.
        if (!busy.getAndSet(true)) {
            subscription.onDisconnected();
        }
    }

    @Override
    public boolean isContentReady() {
        // Content counts as ready once destruction has begun, and that is what stops the
        // processor's loading-dots animation.
        return isDestroyCalled();
    }

    @Override
    public void resetLoading() {
        busy.set(false);
    }

    private void showWebViewMissing(final LayoutInflater inflater) {
        // Replaces the container with the no-webview layout, whose button opens the market page
        // for the system WebView package.
        container = (ViewGroup) inflater.inflate(R.layout.no_webview, null);

        final Button installButton = (Button) container.findViewById(R.id.install_button);
        installButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                final String packageName = "com.google.android.webview";
                final String market = ViewUtils.getMarketUrl(packageName);
                if (market != null) {
                    SessionClient.configureLoginMonitor().openUrl(market, false);
                } else {
                    LogUtils.logFailure("Unable to open app market! " + market);
                }
            }
        });

        // init() is tried again, and if it now succeeds the message asks the user to install and
        // restart instead of showing the layout's default text.
        if (TwsWebView.init()) {
            final TextView textView = (TextView) container.findViewById(R.id.error_msg);
            textView.setText(R.string.PLEASE_INSTALL_WEBVIEW_RESTART);
        }
    }

    @Override
    public BaseSubscription<?> getContent() {
        return releaseLifecycle();
    }

    /**
     * Returns the subscription, creating it on first use.
     */
    private WebDrivenSubscription releaseLifecycle() {
        if (subscription == null) {
            subscription = createSubscription(null);
        }
        return subscription;
    }

    @Override
    protected void onSaveState(final Bundle outState) {
        super.onSaveState(outState);
        // Web view history is saved into the same bundle that setupWebView later passes to
        // restoreState.
        if (webView != null) {
            webView.saveState(outState);
        }
    }

    @Override
    public Activity getHostActivity() {
        return getActivity();
    }

    @Override
    public android.webkit.WebView getWebView() {
        return webView;
    }

    @Override
    public WebDrivenSubscription getSubscription() {
        return releaseLifecycle();
    }

    @Override
    public View getRootView2() {
        return container;
    }

    @Override
    public TextView getLoadingSign() {
        return loadingSign;
    }

    @Override
    public void loadUrl(final String url) {
        // Clearing busy before loading lets the new page's ready callback notify the subscription
        // again.
        busy.set(false);
        processor.loadWebApp(url);
    }

    @Override
    public void sendToWebApp(final String data) {
        processor.sendToWebApp(data);
    }

    @Override
    public void sendHttpResponse(final String reply) {
        processor.sendHttpResponse(reply);
    }

    @Override
    public void loadData(final String data) {
        busy.set(false);
        processor.loadWebAppContent(data);
    }

    @Override
    public String getLoadedContent() {
        return processor.getLoadedContent();
    }

    @Override
    public void cleanup() {
        // Drops the stored html and reopens the busy flag, so a later page-ready callback notifies
        // the subscription again.
        processor.clearLoadedContent();
        busy.set(false);
    }

    @Override
    public void deliverHttpResponse(final String response) {
        sendHttpResponse(response);
    }

    @Override
    public Dialog createDialog(final int id, final Bundle args) {
        Dialog dialog;
        switch (id) {
            case 128:
                // Id 128 takes the subscription's dialog; removing it on dismiss makes the
                // activity ask for a new one next time instead of reusing the old instance.
                dialog = subscription.getDialog();
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(final DialogInterface arg0) {
                        final Activity activity = getActivity();
                        if (activity != null) {
                            activity.removeDialog(id);
                        }
                    }
                });
                break;
            default:
                dialog = super.createDialog(id, args);
        }
        return dialog;
    }
}
