package atws.activity.webdrv.wrapper;

import atws.activity.performance.PerformanceDetailsWebWrapper;

import webapp.WebAppScreen;

/**
 * Implemented by screens that embed web app panels: returns the panel showing the given web app,
 * or null when the screen has none.
 */
public interface WebViewWrapperProvider {
    PerformanceDetailsWebWrapper getWebViewWrapper(WebAppScreen.ScreenType type);
}
