/*
 * Builds the mobile tour screen and sets it as the activity's content. If inflating the tour
 * layout throws, a fallback layout is shown whose button opens the app-market page for the Android
 * WebView package. Otherwise the web view is set up with JavaScript and cache-first loading, the
 * title is tokenized on release builds, and the close icon is wired. A MobileTourLoader is then
 * created to fetch or restore the page. saveState forwards to that loader, and does nothing when
 * the fallback was used.
 */
package atws.shared.activity.links;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.widget.Button;
import android.widget.TextView;

import app.LogUtils;
import app.i18n.AppStrings;

import atws.shared.AppResources;
import atws.shared.app2.ComponentLocator;
import atws.shared.lang.ResourceLookup;
import atws.shared.ui.component.CloseIcon;
import atws.shared.ui.component.TwsWebView;
import atws.shared.util.ViewUtils;

import java.util.Arrays;
import java.util.List;

import pricing.TradingControl;

public class MobileTourView {

    /**
     * Stays null when the web view could not be created, which turns saveState into a no-op.
     */
    private MobileTourLoader tourLoader;

    // Language codes the tour URL is localized for
    private static final List<String> supportedLanguages = Arrays.asList("de", "fr", "es", "it", "zh",
            "ja", "ru");

    public static boolean isSupportedLanguage(String lang) {
        return supportedLanguages.contains(lang);
    }

    public View createView(final Activity activity, final Runnable closeRunnable, LayoutInflater inflater, Bundle savedInstanceState) {
        boolean webViewSupported = true;

        View view;
        // An inflation failure is taken to mean no usable web view, so the fallback layout
        // replaces it.
        try {
            view = inflater.inflate(AppResources.LayoutIds.mobile_tour, null);
        } catch (Exception e) {
            LogUtils.logError("Unable to initialize webview", e);
            view = inflater.inflate(AppResources.LayoutIds.no_webview, null);
            Button button = (Button) view.findViewById(AppResources.ViewIds.install_button);
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String url = ViewUtils.getMarketUrl("com.google.android.webview");
                    if (url != null) {
                        ComponentLocator.getAppHost().openExternalLink(url, false);
                    } else {
                        LogUtils.logFailure("Unable to open app market! " + url);
                    }
                }
            });
            webViewSupported = false;
        }

        activity.setContentView(view);

        if (webViewSupported) {
            TwsWebView webView = (TwsWebView) view.findViewById(AppResources.ViewIds.tourWebView);
            webView.setWebChromeClient(new WebChromeClient());
            webView.getSettings().setJavaScriptEnabled(true);
            // LOAD_CACHE_ELSE_NETWORK serves cached content, even if stale, before going to the
            // network.
            webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            if (TradingControl.isReleaseBuild()) {
                // Only release builds replace the layout's title, filling the string's token with
                // the app name shown.
                String titleValue = AppStrings.replaceTokens(ResourceLookup.getString(AppResources.StringRes.MOBILE_TOUR_TITLE),
                        new String[]{"Mobile Trader"});

                TextView titleTextView = (TextView) view.findViewById(AppResources.ViewIds.titleTextView);
                if (titleTextView != null) {
                    titleTextView.setText(titleValue);
                }
            }

            CloseIcon tourCloseIcon = (CloseIcon) view.findViewById(AppResources.ViewIds.tourCloseIcon);
            tourCloseIcon.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Closing is posted to the UI thread through the activity rather than run
                    // inline in the click handler.
                    activity.runOnUiThread(closeRunnable);
                }
            });
            tourLoader = new MobileTourLoader(savedInstanceState, webView);
        }

        return view;
    }

    public void saveState(Bundle savedInstanceState) {
        if (tourLoader != null && savedInstanceState != null) {
            tourLoader.saveState(savedInstanceState);
        }
    }


}
