/*
 * Shows the video web page in a web view and manages its full-screen and picture-in-picture
 * behaviour. The fragment holds one VideoSubscription, found under AppRegistry.VideoKey or
 * created. It also holds a VideoWebChromeClient that moves the page's full-screen view into a
 * layout container and an orientation listener that the client enables. A receiver for PiP control
 * broadcasts is registered only while the activity is in PiP. Size changes from the subscription
 * reach toggleWebappSize, which on the UI thread either enters PiP or passes size and title to the
 * VideoHost and stores them back in the subscription. The host is the parent fragment when it
 * implements VideoHost, otherwise the activity.
 */
package atws.activity.video;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.RemoteAction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import app.LogUtils;

import atws.activity.base.BaseActivity;
import atws.activity.webdrv.WebDrivenFragment;
import atws.activity.webdrv.WebDrivenSubscription;
import atws.activity.webdrv.WebDrivenWebAppProcessor;
import atws.app.AppRegistry;
import atws.app.R;
import atws.shared.util.PipHelper;
import atws.shared.util.ViewUtils;

import java.util.ArrayList;

public class VideoFragment extends WebDrivenFragment<VideoSubscription> {

    /**
     * Set by VideoActivity before the fragment is shown; applyFullScreen reads it.
     */
    private boolean m_fullScreen;
    /**
     * MAX_VALUE means "not set", so getLayoutId falls back to the superclass layout.
     */
    private int m_layoutId = Integer.MAX_VALUE;

    @Override
    protected WebDrivenSubscription createSubscription(Bundle arg) {
        // The bundle is ignored; every call returns the one subscription this fragment holds.
        return getOrCreateSubscription(arg);
    }

    public VideoSubscription getSubscription() {
        return m_sub;
    }

    public void setLayoutId(int val) {
        m_layoutId = val;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Matches receiver registration to the current PiP state, so a fragment attached while
        // already in PiP still gets control broadcasts.
        syncPictureInPictureState();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Deactivating the receiver also makes the chrome client leave custom full screen if it is
        // showing.
        setControlReceiverActive(false);
        if (m_orientationListener != null) {
            m_orientationListener.disable();
        }
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode);
        // Any PiP change returns orientation to the sensor, undoing a landscape lock set by
        // full-screen playback.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        setControlReceiverActive(isInPictureInPictureMode);
    }

    private void syncPictureInPictureState() {
        if (PipHelper.isPipSupported()) {
            setControlReceiverActive(getActivity().isInPictureInPictureMode());
        }
    }

    private void setControlReceiverActive(boolean activate) {
        Activity activity = getActivity();
        // The XOR acts only when the wanted state differs from the current one: registered with
        // activate true gives false, so nothing is registered twice; registered with activate
        // false unregisters.
        if (PipHelper.isPipSupported() && activity != null && m_receiverRegistered ^ activate) {
            try {
                if (activate) {
                    activity.registerReceiver(m_controlReceiver, new IntentFilter("atws.activity.video.control"));
                    m_receiverRegistered = true;
                } else {
                    activity.unregisterReceiver(m_controlReceiver);
                    if (m_videoChromeClient != null) {
                        // Leaving PiP also drops a custom full-screen video view, so the normal
                        // layout shows again.
                        m_videoChromeClient.consumeBackPress();
                    }
                    m_receiverRegistered = false;
                }
            } catch (IllegalArgumentException e) {
                LogUtils.logFailure("Error registering / unregistering receiver - invalid state");
            }
        }
    }

    @Override
    protected int getLayoutId() {
        return m_layoutId != Integer.MAX_VALUE ? m_layoutId : super.getLayoutId();
    }

    // No custom picture-in-picture actions are offered.
    @TargetApi(26)
    public static ArrayList<RemoteAction> getPictureInPictureActions(Context context) {
        return new ArrayList<>();
    }

    /**
     * Reacts only to the control action; extra values 1, 2 and 3 each show a toast, and any other
     * value, including a missing extra read as 0, does nothing.
     */
    private BroadcastReceiver m_controlReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (LogUtils.areEqual(intent.getAction(), "atws.activity.video.control")) {
                switch (intent.getIntExtra("atws.activity.video.extra_control_type", 0)) {
                    case 1:
                        Toast.makeText(getActivity(), "video play", Toast.LENGTH_LONG).show();
                        break;
                    case 2:
                        Toast.makeText(getActivity(), "video pause", Toast.LENGTH_LONG).show();
                        break;
                    case 3:
                        Toast.makeText(getActivity(), "custom action", Toast.LENGTH_LONG).show();
                        break;
                }
            }
        }
    };

    /**
     * Tracks registration so setControlReceiverActive never registers or unregisters twice in a
     * row.
     */
    private boolean m_receiverRegistered = false;
    private VideoSubscription m_sub;
    private VideoWebChromeClient m_videoChromeClient;
    private OrientationEventListener m_orientationListener;

    protected VideoSubscription getDefaultSubscription() {
        return getOrCreateSubscription(null);
    }

    protected VideoSubscription getOrCreateSubscription(Bundle arg) {
        // Resolved once: an existing model under VideoKey is reused, otherwise a new one is made;
        // later calls return it until setSubscription replaces it.
        if (m_sub == null) {
            m_sub = lookupModel(AppRegistry.VideoKey);
            if (m_sub == null) {
                m_sub = new VideoSubscription(AppRegistry.VideoKey);
            }
        }
        return m_sub;
    }

    public void setFullScreen(boolean fullScreen) {
        m_fullScreen = fullScreen;
        getDefaultSubscription().setToolbarVisible(!fullScreen);
    }

    public void applyFullScreen() {
        // Only a full-screen fragment pushes the mode to the subscription; when m_fullScreen is
        // false nothing is sent.
        if (m_fullScreen) {
            getDefaultSubscription().setFullScreenMode(m_fullScreen);
        }
    }

    @Override
    public WebDrivenWebAppProcessor createProcessor() {
        return new WebDrivenWebAppProcessor(this) {

            @Override
            protected void configureSettings(WebSettings webSettings) {
                super.configureSettings(webSettings);
                // Pages loaded from file URLs may not reach any origin, and playback may start
                // without a tap.
                webSettings.setAllowUniversalAccessFromFileURLs(false);
                webSettings.setMediaPlaybackRequiresUserGesture(false);
            }

            @Override
            public WebChromeClient createChromeClient() {
                // Each container is looked up first in the activity, then in the fragment's own
                // root view, so it is found in either hierarchy.
                final BaseActivity activity = (BaseActivity) getActivity();
                LogUtils.logMessage("createWebChromeClient() activity=" + activity);
                View nonFullScreenView = activity.findChildView(R.id.non_full_screen_video_layout);
                if (nonFullScreenView == null && getRootView2() != null) {
                    nonFullScreenView = getRootView2().findViewById(R.id.non_full_screen_video_layout);
                }
                ViewGroup fullScreenView = (ViewGroup) activity.findChildView(R.id.full_screen_video_layout);
                if (fullScreenView == null && getRootView2() != null) {
                    fullScreenView = (ViewGroup) getRootView2().findViewById(R.id.full_screen_video_layout);
                }
                LogUtils.logMessage(" nonFullScreenView=" + nonFullScreenView + "; fullScreenView=" + fullScreenView);
                // Enabled on each full-screen toggle; when the device is held within 10 degrees of
                // 90 or 270 (81 to 99, 261 to 279) it restores the user's orientation setting and
                // disables itself. For 95, isWithin(95, 90, 10) checks 95 > 80 and 95 < 100, so it
                // fires.
                final OrientationEventListener listener = new OrientationEventListener(activity) {
                    @Override
                    public void onOrientationChanged(int orientation) {
                        if (isWithin(orientation, 90, 10) || isWithin(orientation, 270, 10)) {
                            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                            disable();
                        }
                    }

                    private boolean isWithin(int orientation, int val, int diff) {
                        return orientation > val - diff && orientation < val + diff;
                    }
                };
                // Kept so onDetach can disable it.
                m_orientationListener = listener;
                m_videoChromeClient = new VideoWebChromeClient(nonFullScreenView, fullScreenView) {
                    @Override
                    public void onFullScreenToggled(boolean fullScreen) {
                        final BaseActivity activity = (BaseActivity) getActivity();
                        LogUtils.logRecord("VideoWebChromeClient.onToggledFullScreen(fullScreen=" + fullScreen + "), activity=" + activity);
                        if (activity != null) {
                            ViewUtils.setVisible(activity.getToolbar(), !fullScreen);
                            // Full screen locks to sensor landscape; leaving returns to free
                            // sensor rotation.
                            activity.setRequestedOrientation(fullScreen ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                            listener.enable();
                            final Window window = activity.getWindow();
                            final WindowManager.LayoutParams params = window.getAttributes();
                            // Full screen sets both the hide-status-bar and keep-screen-on bits;
                            // leaving clears both with AND NOT, leaving the other flags as they
                            // are.
                            if (fullScreen) {
                                params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                                params.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                            } else {
                                params.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                                params.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                            }
                            window.setAttributes(params);
                            window.getDecorView().setSystemUiVisibility(fullScreen ? View.SYSTEM_UI_FLAG_LOW_PROFILE : View.SYSTEM_UI_FLAG_VISIBLE);
                        }
                    }
                };
                return m_videoChromeClient;
            }
        };
    }

    public boolean handleBackPressed() {
        // Returns false only when there is no web view or no chrome client, leaving the back press
        // to the caller.
        boolean handled = false;
        final WebView webView = getWebView();
        LogUtils.logValue("VideoFragment.onBackPressed() webView=" + webView + "; videoWebChromeClient=" + m_videoChromeClient, true);
        if (webView != null && m_videoChromeClient != null) {
            handled = m_videoChromeClient.consumeBackPress();
            LogUtils.logValue(" handled by videoWebChromeClient=" + handled, true);
            // If the client was not in full screen, the back press goes to the web page through
            // the subscription and counts as handled.
            if (!handled) {
                getDefaultSubscription().sendBackPress();
                handled = true;
            }
        }
        return handled;
    }

    @Override
    public void setSubscription(VideoSubscription subscription) {
        // m_sub is updated so getOrCreateSubscription returns this subscription instead of looking
        // one up.
        m_sub = subscription;
        super.setSubscription(subscription);
    }

    public void resumeHost() {
        // Only a resumed fragment asks its host to refresh.
        if (isResumed()) {
            VideoHost activity = getVideoHost();
            if (activity != null) {
                activity.resumeActivity();
            }
        }
    }

    public void toggleWebappSize(final String size, final String title) {
        LogUtils.logRecord("VideoFragment.onToggleWebappSize() size=" + size + "; title=" + title);
        // Posted to the UI thread because it changes the host's title, toolbar and PiP state.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // "regular" maps to false and "extended" to true; "condensed" enters PiP and
                // leaves this null, so the host and subscription are not told; any other size is
                // only logged.
                Boolean webAppFullScreen = null;
                if (LogUtils.areEqual(size, "regular")) {
                    webAppFullScreen = false;
                } else if (LogUtils.areEqual(size, "extended")) {
                    webAppFullScreen = true;
                } else if (LogUtils.areEqual(size, "condensed")) {
                    VideoHost videoHost = getVideoHost();
                    if (videoHost != null) {
                        videoHost.enterPictureInPicture();
                    }
                }
                LogUtils.logMessage("VideoFragment.onToggleWebappSize() size=" + size + "; webAppFullScreen=" + webAppFullScreen + "; title=" + title);
                if (webAppFullScreen != null) {
                    VideoHost videoHost = getVideoHost();
                    if (videoHost != null) {
                        videoHost.toggleWebAppSize(webAppFullScreen, title);
                        // Stored so the subscription keeps the last full-screen flag and title.
                        getDefaultSubscription().setWebAppState(webAppFullScreen, title);
                    }
                }
            }
        });
    }

    public boolean isWebChromeFullScreen() {
        return m_videoChromeClient != null && m_videoChromeClient.isFullScreen();
    }

    private VideoHost getVideoHost() {
        VideoHost videoHost = null;
        // A parent fragment that implements VideoHost takes precedence over the activity; null
        // when neither does.
        Fragment parentFragment = getParentFragment();
        if (parentFragment instanceof VideoHost) {
            videoHost = (VideoHost) parentFragment;
        } else if (getActivity() instanceof VideoHost) {
            videoHost = (VideoHost) getActivity();
        }
        return videoHost;
    }
}
