/*
 * Moves a web page's full-screen video view out of the page into a dedicated container and back.
 * onShowCustomView posts a swap that hides the normal layout and adds the video view to the
 * container. onHideCustomView posts the reverse and tells the web view through the saved callback.
 * Both swaps end with onFullScreenToggled, the hook that VideoFragment overrides to adjust the
 * window. consumeBackPress lets the back key leave full screen.
 */
package atws.activity.video;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

import app.LogUtils;

class VideoWebChromeClient extends WebChromeClient {

    private final View m_nonFullScreenView;
    private final ViewGroup m_fullScreenView;
    /**
     * True from the posted show swap until the posted hide swap has run.
     */
    private boolean m_isVideoFullScreen;
    private FrameLayout m_frameLayout;
    private CustomViewCallback m_callback;

    public boolean isFullScreen() {
        return m_isVideoFullScreen;
    }

    /**
     * Does nothing here; subclasses override it to react after each swap.
     */
    public void onFullScreenToggled(boolean fullScreen) {
    }

    VideoWebChromeClient(View nonFullScreenView, ViewGroup fullScreenView) {
        LogUtils.logRecord("VideoWebChromeClient<> nonFullScreenView=" + nonFullScreenView + "; fullScreenView=" + fullScreenView);
        m_nonFullScreenView = nonFullScreenView;
        m_fullScreenView = fullScreenView;
    }

    @Override
    public void onShowCustomView(final View view, final CustomViewCallback callback) {
        try {
            LogUtils.logRecord("onShowCustomView: " + view);
            // Only FrameLayout custom views are handled; any other view is ignored and its
            // callback is not stored.
            if (view instanceof FrameLayout) {
                // A Handler made on the calling thread runs the swap after this callback returns.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            FrameLayout frameLayout = (FrameLayout) view;
                            LogUtils.logRecord(
                                    " focusedChild: " + frameLayout.getFocusedChild() +
                                            "; m_nonFullScreenView: " + m_nonFullScreenView + "; m_fullScreenView: " + m_fullScreenView);
                            m_callback = callback;
                            m_frameLayout = frameLayout;
                            // Both containers must be non-null; a null one throws here, and the
                            // exception is only logged.
                            m_nonFullScreenView.setVisibility(View.GONE);
                            m_fullScreenView.addView(m_frameLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                            m_fullScreenView.setVisibility(View.VISIBLE);
                            m_isVideoFullScreen = true;
                            onFullScreenToggled(true);
                        } catch (Exception e) {
                            LogUtils.logError("onShowCustomView.post error: " + e, e);
                        }
                    }
                });
            }
        } catch (Exception e) {
            LogUtils.logError("onShowCustomView error: " + e, e);
        }
    }

    @Override
    public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
        // This calls WebChromeClient's own two-argument method, not the override above, so a view
        // arriving this way is not moved into the container.
        super.onShowCustomView(view, callback);
    }

    @Override
    public void onHideCustomView() {
        LogUtils.logRecord("onHideCustomView() m_isVideoFullScreen=" + m_isVideoFullScreen);
        // Acts only while showing; a hide that arrives before the posted show has run is ignored.
        if (m_isVideoFullScreen) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    // The web view is told the view is gone only while the container is still
                    // attached to a window; the layout is restored either way.
                    if (m_fullScreenView.isAttachedToWindow() && m_callback != null) {
                        try {
                            m_callback.onCustomViewHidden();
                        } catch (Exception e) {
                            LogUtils.logError("Error calling callback.onCustomViewHidden(): " + e, e);
                        }
                    }
                    m_nonFullScreenView.setVisibility(View.VISIBLE);
                    m_fullScreenView.removeView(m_frameLayout);
                    m_fullScreenView.setVisibility(View.GONE);
                    m_isVideoFullScreen = false;
                    m_callback = null;
                    onFullScreenToggled(false);
                }
            });
        }
    }

    /**
     * True means the back press was used to leave full screen; the swap itself happens later in
     * the posted runnable.
     */
    public boolean consumeBackPress() {
        LogUtils.logMessage("VideoWebChromeClient.onBackPressed() m_isVideoFullScreen=" + m_isVideoFullScreen);
        boolean result = false;
        if (m_isVideoFullScreen) {
            onHideCustomView();
            result = true;
        }
        return result;
    }
}
