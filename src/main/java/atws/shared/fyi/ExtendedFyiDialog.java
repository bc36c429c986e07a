/*
 * Shows a notification's extended HTML in a WebView dialog sized to 70% of the display height.
 * Inflating the WebView layout can throw. In that case the constructor falls back to a layout
 * whose install button opens the market page for the system WebView package, and the success flag
 * skips all WebView setup. In the normal path the done button dismisses the dialog, link taps are
 * sent to SSO handling instead of loading in place, and the HTML is loaded straight from the
 * string.
 */
package atws.shared.fyi;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import app.LogUtils;
import atws.shared.AppResources;
import atws.shared.app.SafeAlertDialog;
import atws.shared.app2.ComponentLocator;
import atws.shared.sso.SsoAuthenticator;
import atws.shared.util.ViewUtils;

public class ExtendedFyiDialog extends SafeAlertDialog {

    private ViewGroup contentView;
    private Button doneButton;
    private WebView webView;

    public ExtendedFyiDialog(Context context, String html) {
        super(context);

        boolean success = true;
        // Any exception from inflating this layout is treated as WebView being unusable on the
        // device.
        try {
            contentView = (ViewGroup) getLayoutInflater().inflate(AppResources.LayoutIds.fyi_extended_notification, null);
        } catch (Exception e) {
            LogUtils.logError("Unable to initialize webview", e);
            contentView = (ViewGroup) getLayoutInflater().inflate(AppResources.LayoutIds.no_webview, null);
            Button installButton = (Button) contentView.findViewById(AppResources.ViewIds.install_button);
            installButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String url = ViewUtils.getMarketUrl("com.google.android.webview");
                    if (url != null) {
                        ComponentLocator.getAppHost().openUrl(url, false);
                    } else {
                        LogUtils.logFailure("Unable to open app market! " + url);
                    }
                }
            });
            success = false;
        }

        setView(contentView);
        setCanceledOnTouchOutside(false);
        // Example: a display 2000 pixels high gives a 1400-pixel window height; the int cast drops
        // any fraction.
        getWindow().getAttributes().height = (int) (ViewUtils.getDisplayMetrics(context).heightPixels * 0.7);

        // Only the WebView layout holds the done button and web view, so their lookups and wiring
        // run only after inflation succeeded.
        if (success) {
            doneButton = (Button) contentView.findViewById(AppResources.ViewIds.done_button);
            webView = (WebView) contentView.findViewById(AppResources.ViewIds.extended_fyi_web_view);


            doneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                }
            });

            configureWebView();

            // Without a base URL the content is loaded as literal HTML, so '#' and '%' characters
            // in it need no escaping.
            webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
            ViewUtils.applyDialogStyle(ExtendedFyiDialog.this);
        }
    }

    private void configureWebView() {

        WebSettings webSettings = webView.getSettings();
        // Cached content is used when present, even if it is stale, before going to the network.
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webSettings.setJavaScriptEnabled(true);
        // Every link navigation goes to SsoAuthenticator.handleSsoLink; returning true stops the
        // WebView from loading the URL itself.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                SsoAuthenticator.handleSsoLink(view.getContext(), url);
                return true;
            }
        });

    }

    /**
     * Factory that takes an Activity and otherwise behaves the same as the constructor.
     */
    public static ExtendedFyiDialog create(Activity activity, String html) {
        return new ExtendedFyiDialog(activity, html);
    }
}
