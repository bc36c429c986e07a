package atws.activity.performance;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import atws.activity.webdrv.WebDrivenConsumer;
import atws.activity.webdrv.WebDrivenSubscription;
import atws.activity.webdrv.WebDrivenView;
import atws.activity.webdrv.WebDrivenWebAppProcessor;
import atws.app.R;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A web app shown inside a panel of a screen (performance details, fund description, calendar):
 * it owns the panel's web view and is the consumer of the web driven subscription set as presenter.
 */
public class PerformanceDetailsWebWrapper implements WebDrivenView, WebDrivenConsumer {
    private final View rootView;
    private final Activity activity;
    private final WebView webView;
    private final TextView loadingSign;
    private final WebDrivenWebAppProcessor processor;
    private final AtomicBoolean busy = new AtomicBoolean(false);

    private WebDrivenSubscription presenter;
    private boolean ready;

    public PerformanceDetailsWebWrapper(View rootView, Activity activity) {
        this.rootView = rootView;
        this.activity = activity;
        webView = (WebView) rootView.findViewById(R.id.tws_web_view);
        loadingSign = (TextView) rootView.findViewById(R.id.loading_sign);
        processor = new WebDrivenWebAppProcessor(this);
        processor.setupWebView(null);
    }

    public void setPresenter(WebDrivenSubscription presenter) {
        this.presenter = presenter;
        busy.set(false);
    }

    /**
     * Marks the panel as done with: the loading animation stops and the subscription is let go.
     */
    public void markReady() {
        ready = true;
        presenter = null;
        processor.clearLoadedContent();
    }

    @Override
    public WebView getWebView() {
        return webView;
    }

    @Override
    public WebDrivenSubscription getSubscription() {
        return presenter;
    }

    @Override
    public View getRootView2() {
        return rootView;
    }

    @Override
    public Activity getHostActivity() {
        return activity;
    }

    @Override
    public TextView getLoadingSign() {
        return loadingSign;
    }

    @Override
    public boolean isContentReady() {
        return ready;
    }

    @Override
    public void onNavigateBack() {
        // The handshake is sent once per loaded page, when the page's scripts are in place.
        WebDrivenSubscription subscription = presenter;
        if (subscription != null && !busy.getAndSet(true)) {
            subscription.onDisconnected();
        }
    }

    @Override
    public void loadData(String data) {
        busy.set(false);
        processor.loadWebAppContent(data);
    }

    @Override
    public String getLoadedContent() {
        return processor.getLoadedContent();
    }

    @Override
    public void cleanup() {
        processor.clearLoadedContent();
        busy.set(false);
    }

    @Override
    public void sendToWebApp(String data) {
        processor.sendToWebApp(data);
    }

    @Override
    public void deliverHttpResponse(String response) {
        processor.sendHttpResponse(response);
    }

    @Override
    public Resources getResources() {
        return activity.getResources();
    }
}
