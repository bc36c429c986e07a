/*
 * Shows the landing screen in an activity that hands its fragment work to an
 * IbKeyLandingController built by createFragmentController. Creation and resume first run
 * AuthLogic.abortIfInvalid on the login subscription's auth processor. When that check returns
 * true, the step returns early and the superclass step never runs. On a resume that passes the
 * check, the login subscription is told about the landing action before the superclass resume
 * runs.
 */
package atws.activity.ibkey.landing;

import android.os.Bundle;

import atws.activity.ibkey.IbKeyBaseActivity;
import atws.activity.ibkey.IbKeyFragmentController;
import atws.activity.login.AuthScreen;
import atws.app.R;
import atws.app.SessionClient;
import atws.shared.auth.AuthLogic;
import atws.shared.util.ViewUtils;

/**
 * 	Hosts the ibKey landing screen.
 */
public class IbKeyLandingActivity extends IbKeyBaseActivity implements AuthScreen {

  @Override
  protected IbKeyFragmentController	createFragmentController(Bundle savedInstanceState, IbKeyBaseActivity	activity, final int controllerContainerId) {
    // Goes through the protected factory method so that a subclass can supply a different landing
    // controller.
    return createLandingController(savedInstanceState, activity, controllerContainerId);
  }

  @Override
  protected	boolean isBackEnabled() {
    return	true;
  }

  @Override
  protected	int	getLayoutId() {
    return R.layout.window_title_notitle_nofyi_back;
  }

  @Override
  protected void applyTheme() {
    setTheme(ViewUtils.isDarkTheme() ? R.style.IbKeyThemeDarkTransparentTitle_Landing : R.style.IbKeyThemeLightTransparentTitle_Landing);
  }

  @Override
  protected	void	onCreateInternal(Bundle savedInstanceState) {
    // An early return skips the superclass creation step entirely for this instance.
    if (isAuthRequired()) {
      return;
    }
    super.onCreateInternal(savedInstanceState);
  }

  protected IbKeyLandingController createLandingController(Bundle savedInstanceState, IbKeyBaseActivity activity, final int controllerContainerId) {
    return	new	IbKeyLandingController(savedInstanceState, activity, controllerContainerId);
  }

  @Override
  protected	void	onResumeInternal() {
    if (isAuthRequired()) {
      return;
    }
    // The landing action is reported before the superclass resume, so the subscription hears of it
    // before the rest of the resume runs.
    SessionClient.getInstance().getLoginSubscription().onLandingAction();
    super.onResumeInternal();
  }

  private boolean isAuthRequired() {
    // True means the auth check failed for this screen, and both lifecycle callers then stop. This
    // activity is passed as the AuthScreen the check works with.
    return AuthLogic.abortIfInvalid(SessionClient.getInstance().getLoginSubscription().getAuthProcessor(), this);
  }

  @Override
  public	boolean	isAuthActive() {
    return	true;
  }

  @Override
  public	void	closeScreen() {
    finish();
  }
}
