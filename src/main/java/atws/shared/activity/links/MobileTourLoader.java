/*
 * Finds and loads the localized mobile tour page into a web view. On a fresh start it asks
 * OcraHandler for the "mobile_tour" link and receives the answer through this listener. When the
 * saved Bundle already holds a tour URL, it reloads that URL without a request. Loading is posted
 * through BaseTwsPlatform in both cases. saveState writes the URL back under the same key the
 * constructor checks.
 */
package atws.shared.activity.links;

import android.os.Bundle;

import app.LogUtils;

import atws.shared.app.BaseTwsPlatform;
import atws.shared.ui.component.TwsWebView;

import app.subscription.ContactLink;
import app.subscription.SubscriptionListener;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import pricing.OcraHandler;

public class MobileTourLoader implements SubscriptionListener {

    private final TwsWebView webView;
    /**
     * Last URL loaded; saveState persists it only when non-empty.
     */
    private String tourUrl;

    public MobileTourLoader(final Bundle savedInstanceState, final TwsWebView webView) {
        this.webView = webView;
        if (savedInstanceState == null || !savedInstanceState.containsKey("atws.activity.links.webviewUrl")) {
            OcraHandler.getInstance().requestLinks("mobile_tour", this);
        } else {
            BaseTwsPlatform.post(new Runnable() {
                @Override
                public void run() {
                    tourUrl = savedInstanceState.getString("atws.activity.links.webviewUrl");
                    LogUtils.logValue("Loading tour from cache" + tourUrl, true);
                    webView.loadUrl(tourUrl);
                }
            });
        }
    }

    /**
     * Lookup and loading run in the posted runnable; if no "mobile_tour" link is found, nothing is
     * loaded and tourUrl stays unset.
     */
    @Override
    public void onUpdate(final Map<String, List<ContactLink>> data) {
        BaseTwsPlatform.post(new Runnable() {
            public void run() {
                ContactLink tourUrlLink = OcraHandler.findLink("mobile_tour", data);
                if (tourUrlLink != null) {
                    Locale locale = Locale.getDefault();
                    tourUrl = localizeUrl(tourUrlLink.getTarget(), locale);
                    LogUtils.logValue("Loading tour:" + tourUrl, true);
                    webView.loadUrl(tourUrl);
                }
            }
        });
    }

    /**
     * Supported languages add a trailing slash if needed and a language query. Example: base
     * "base/tour" with locale zh_CN becomes "base/tour/?language=zh_CN". With zh_HK the value
     * stays "zh", and with English the URL is returned unchanged. Empty URLs are logged and
     * returned as they are.
     */
    private static String localizeUrl(String url, Locale locale) {
        if (LogUtils.isEmpty(url)) {
            LogUtils.logFailure("MobileTourLink base URL is empty:" + url);
        } else {
            // Chinese is passed with its country-specific variant
            String language = locale.getLanguage();
            if (MobileTourView.isSupportedLanguage(language)) {
                if (Locale.CHINESE.getLanguage().equals(language)) {
                    if (Locale.SIMPLIFIED_CHINESE.getCountry().equals(locale.getCountry())) {
                        language = Locale.SIMPLIFIED_CHINESE.toString();
                    } else if (Locale.TRADITIONAL_CHINESE.getCountry().equals(locale.getCountry())) {
                        language = Locale.TRADITIONAL_CHINESE.toString();
                    }
                }

                if (!url.endsWith("/")) {
                    url += "/";
                }
                url += "?language=" + language;
            }
        }

        return url;
    }


    @Override
    public void onError(String errMsg) {
        LogUtils.logFailure("failed to get the link from server due to the reason: " + errMsg);
    }

    /**
     * Skipped when no URL has loaded yet, so a restart issues a new request.
     */
    public void saveState(Bundle outState) {
        if (LogUtils.isNotEmpty(tourUrl) && outState != null) {
            outState.putString("atws.activity.links.webviewUrl", tourUrl);
        }
    }
}
