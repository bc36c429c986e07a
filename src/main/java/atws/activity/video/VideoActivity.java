/*
 * Hosts a full-screen video web page in one VideoFragment and handles picture-in-picture (PiP) for
 * it. createWebFragment builds that fragment in full-screen mode with its own layout and the
 * intent extras. The fragment and its subscription call back through VideoHost to retitle the
 * screen, refresh it or enter PiP. PipHelper's enabled flag is raised on entering PiP, follows
 * each PiP mode change and is cleared in onStop. While that flag is up,
 * VideoSubscription.unsubscribe is skipped, so the stream survives the small window.
 */
package atws.activity.video;

import android.app.PictureInPictureParams;
import android.util.Rational;
import android.view.View;

import app.DeviceIdentity;
import app.LogUtils;

import atws.activity.base.ActionTargetProvider;
import atws.activity.base.BaseActivity;
import atws.activity.webdrv.WebDrivenActivity;
import atws.activity.webdrv.WebDrivenFragment;
import atws.app.R;
import atws.shared.lang.ResourceLookup;
import atws.shared.util.PipHelper;
import atws.shared.util.ViewUtils;

public class VideoActivity extends WebDrivenActivity<VideoSubscription> implements VideoHost {

    private VideoFragment m_videoFragment;

    public VideoFragment getFragment() {
        return m_videoFragment;
    }

    @Override
    protected int getTitleLayoutId() {
        return R.layout.window_title_nofyi_back;
    }

    @Override
    protected WebDrivenFragment createWebFragment() {
        // Stored so getFragment can return it; each call replaces the held fragment with a new
        // one.
        m_videoFragment = new VideoFragment();
        m_videoFragment.setArguments(getIntent().getExtras());
        // setFullScreen hides the toolbar through the fragment's subscription, which it looks up
        // or creates at that moment.
        m_videoFragment.setFullScreen(true);
        m_videoFragment.setLayoutId(R.layout.video_fragment_fullscreen_layout);
        return m_videoFragment;
    }

    /**
     * The video screen is not a configured screen, so the toolbar shows no FYI notification icon.
     */
    @Override
    public boolean isConfigured() {
        return false;
    }

    @Override
    protected View wrapWithNavMenu(View mainView) {
        // The view is returned unwrapped, so no navigation menu surrounds the video.
        return mainView;
    }

    @Override
    protected void onPostCreateGuarded() {
        // runs once the toolbar has been set
        super.onPostCreateGuarded();
        // Tapping the title enters picture-in-picture only in the simulator; elsewhere there is no
        // tap handler.
        if (DeviceIdentity.getInstance().isSimulator()) {
            getToolbar().getTitleView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    enterPictureInPicture();
                }
            });
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Clearing the flag once the screen stops lets VideoSubscription.unsubscribe go ahead
        // again.
        PipHelper.setPipEnabled(false);
    }

    @Override
    public void refresh() {
        super.refresh();
        // Also reached through resumeActivity when the subscription asks for an activity refresh.
        PipHelper.moveOtherTaskToFront(VideoActivity.class);
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode) {
        logState("onPictureInPictureModeChanged:" + isInPictureInPictureMode);
        super.onPictureInPictureModeChanged(isInPictureInPictureMode);
        // Mirrors the mode into PipHelper so unsubscribing stays suppressed in PiP; the toolbar is
        // hidden in the small window and shown again on return.
        PipHelper.setPipEnabled(isInPictureInPictureMode);
        ViewUtils.setVisible(getToolbar(), !isInPictureInPictureMode);
    }

    @Override
    public void toggleWebAppSize(boolean webAppFullScreen, String title) {
        LogUtils.logMessage("VideoActivity.toggleWebAppSize() webAppFullScreen=" + webAppFullScreen + "; title=" + title);
        // A null or empty title falls back to the VIDEO string; webAppFullScreen is only logged
        // here.
        setTitle(LogUtils.isEmpty((CharSequence) title) ? ResourceLookup.getString(R.string.VIDEO) : title);
        BaseActivity.updateToolbarIcons(this);
    }

    @Override
    public void enterPictureInPicture() {
        // Without PiP support the call does nothing.
        if (PipHelper.isPipSupported()) {
            final Rational aspectRatio = new Rational(16, 9);
            // The flag is raised before the mode change, so VideoSubscription.unsubscribe is
            // already suppressed when PiP begins; the action list passed below is empty.
            PipHelper.setPipEnabled(true);
            enterPictureInPictureMode(new PictureInPictureParams.Builder()
                    .setAspectRatio(aspectRatio)
                    .setActions(VideoFragment.getPictureInPictureActions(this))
                    .build());
        }
    }

    @Override
    public ActionTargetProvider.ActionTarget getAction() {
        return ActionTargetProvider.ActionTarget.SEND_ACTION_TO_WEB_APP;
    }

    @Override
    public void onNavMenuClick(View view) {
        // The navigation button behaves as the back key.
        super.onBackPressed();
    }

    @Override
    public void resumeActivity() {
        refresh();
    }
}
