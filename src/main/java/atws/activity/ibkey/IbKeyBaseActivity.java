package atws.activity.ibkey;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import app.ThrottledLogger;

import atws.activity.base.BaseActivity;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.ui.TwsToolbar;
import atws.shared.ui.component.VerticalEllipsisForConfig;
import atws.shared.util.ViewUtils;

/**
 * Base of the IB Key screens: one container that the screen's {@link IbKeyFragmentController}
 * fills with the flow's fragments. The activity builds the controller, passes it the lifecycle and
 * saved state, and routes back presses (toolbar navigation included) through
 * {@link IbKeyFragmentController#handleBackPressed()}.
 */
public abstract class IbKeyBaseActivity extends BaseActivity<BaseSubscription<?>> {

    protected static final ThrottledLogger LOG = new ThrottledLogger("IbKeyActivity: ");

    private IbKeyFragmentController controller;

    // ----- controller factory: a screen overrides the one it needs -----

    protected IbKeyFragmentController initController(Bundle savedInstanceState, IbKeyBaseActivity activity, int containerId) {
        return createFragmentController(savedInstanceState, activity, containerId);
    }

    protected IbKeyFragmentController createFragmentController(Bundle savedInstanceState, IbKeyBaseActivity activity, int containerId) {
        return createController(savedInstanceState, activity, containerId);
    }

    /**
     * Null means the screen has no flow to run; it then shows an empty container.
     */
    protected IbKeyFragmentController createController(Bundle savedInstanceState, IbKeyBaseActivity activity, int containerId) {
        return null;
    }

    public IbKeyFragmentController getController() {
        return controller;
    }

    // ----- screen options -----

    /**
     * A standalone screen (started from outside the trading session, e.g. by a push or a link)
     * may show without the session's permission.
     */
    protected boolean isStandalone() {
        return false;
    }

    protected boolean isHelpMode() {
        return false;
    }

    /**
     * Help screens have no overflow menu.
     */
    protected boolean isHelpScreen() {
        return isHelpMode();
    }

    protected boolean isBackEnabled() {
        return false;
    }

    protected boolean isCloseable() {
        return false;
    }

    protected boolean isFullScreen() {
        return false;
    }

    /**
     * Title bar layout of the screen.
     */
    protected int getLayoutId() {
        return R.layout.window_title_default_back;
    }

    /**
     * Title bar layout used when {@link #usesTitleBar()} is true.
     */
    protected int getLayoutResId() {
        return getLayoutId();
    }

    protected boolean usesTitleBar() {
        return false;
    }

    @Override
    protected int getTitleLayoutId() {
        return usesTitleBar() ? getLayoutResId() : getLayoutId();
    }

    protected void applyTheme() {
        setTheme(ViewUtils.getThemeId());
    }

    protected void lockPortrait() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Called when the screen may not show; screens that need to react (e.g. restart the app)
     * override it.
     */
    protected void verifyUuidChanged() {
    }

    @Override
    protected boolean checkAllowedToShow(boolean onCreate) {
        boolean allowed = isStandalone() || super.checkAllowedToShow(onCreate);
        if (!allowed && onCreate) {
            verifyUuidChanged();
        }
        return allowed;
    }

    // ----- creation -----

    @Override
    protected void onPreCreate(Bundle savedInstanceState) {
        super.onPreCreate(savedInstanceState);
        applyTheme();
    }

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        if (isFullScreen()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        lockPortrait();
        initActivity(savedInstanceState);
    }

    protected void initActivity(Bundle savedInstanceState) {
        onCreateInternal(savedInstanceState);
    }

    protected void onCreateInternal(Bundle savedInstanceState) {
        onCreateContent(savedInstanceState);
    }

    protected void onCreateContent(Bundle savedInstanceState) {
        setContentView(R.layout.ibkey_activity);
        setupNavigationListener();
        controller = initController(savedInstanceState, this, R.id.fragment_container);
        if (controller != null) {
            controller.onCreated(savedInstanceState);
        }
    }

    /**
     * The toolbar's navigation icon acts as back; screens with back enabled (or closeable) show it
     * even when their title layout hides it.
     */
    protected void setupNavigationListener() {
        TwsToolbar toolbar = getToolbar();
        View navigation = toolbar != null ? toolbar.getNavigationView() : null;
        if (navigation != null) {
            if (isBackEnabled() || isCloseable()) {
                ViewUtils.setVisible(navigation, true);
            }
            navigation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }
    }

    public void setEllipsisVisible(boolean visible) {
        VerticalEllipsisForConfig.setEllipsisVisible(getWindow().getDecorView(), visible && !isHelpScreen());
    }

    // ----- lifecycle passed to the controller -----

    @Override
    protected void onStart() {
        super.onStart();
        if (controller != null) {
            controller.onStart();
        }
    }

    @Override
    protected void resumeDelegate() {
        super.resumeDelegate();
        onResumeInternal();
    }

    protected void onResumeInternal() {
        if (controller != null) {
            controller.onResume();
        }
    }

    @Override
    protected void onPause() {
        if (controller != null) {
            controller.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        if (controller != null) {
            controller.onStop();
        }
        super.onStop();
    }

    @Override
    protected void onSaveState(Bundle outState) {
        super.onSaveState(outState);
        if (controller != null) {
            controller.onSaveInstanceState(outState);
        }
    }

    @Override
    protected void onDestroy() {
        onDestroyGuarded();
        super.onDestroy();
    }

    protected void onDestroyGuarded() {
        if (controller != null) {
            controller.destroy(isFinishing());
        }
    }

    @Override
    public void onBackPressed() {
        IbKeyFragmentController.BackPressResult result = controller != null
                ? controller.handleBackPressed()
                : IbKeyFragmentController.BackPressResult.NOTHANDLED_AND_BACK;
        if (result.back) {
            super.onBackPressed();
        }
    }
}
