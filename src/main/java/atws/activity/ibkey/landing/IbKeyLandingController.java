/*
 * Hosts the landing fragment and acts as its listener, turning each of its three options into an
 * action. Read-only and two-factor continue through the session's login subscription, and
 * migration is started through ComponentLocator. The constructor builds the fragment arguments
 * from BaseClient's read-only bypass flag, which decides whether the read-only option is offered.
 * Every time the fragment is attached it receives this controller as listener. A back press that
 * nothing deeper handles logs out with reason interrupted and closes the activity.
 */
package atws.activity.ibkey.landing;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import atws.activity.ibkey.IbKeyBaseActivity;
import atws.activity.ibkey.IbKeyFragmentController;
import atws.activity.ibkey.FragmentHostController;
import atws.app.SessionClient;
import atws.ibkey.model.BaseIbKeyModel;
import atws.shared.app.BaseClient;
import atws.shared.app.LogoutManager;
import atws.shared.app2.ComponentLocator;
import atws.shared.persistent.AppPreferences;

import pricing.LogoutReason;

/**
 * Landing screen controller: continue read-only, start two-factor
 * or start migration.
 */
public class IbKeyLandingController extends FragmentHostController	implements IbKeyLandingFragment.Listener {

  /**
   * Registered once, when the class loads, through BaseIbKeyModel, and returned by getValue.
   */
  private static final String title	= BaseIbKeyModel.registerId("LND");

  @Override
  protected	String	getValue() {
    return	title;
  }

  @Override
  protected BaseIbKeyModel hasValue() {
    // No model is supplied for the landing controller.
    return	null;
  }

  protected	IbKeyLandingFragment createFragment() {
    return	new	IbKeyLandingFragment();
  }

  /**
   * Typed overload. After the base attach it hands this controller to the fragment, so panel taps
   * reach the onXClicked methods below.
   */
  protected	void	attachFragment(IbKeyLandingFragment fragment, Bundle savedInstanceState) {
    super.attachFragment(fragment, savedInstanceState);
    fragment.lookupModel(this);
  }

  @Override
  protected	void	attachFragment(Fragment fragment,	Bundle savedInstanceState) {
    // The cast relies on the attached fragment being the IbKeyLandingFragment from
    // instantiateFragment. Any other type throws ClassCastException.
    attachFragment((IbKeyLandingFragment) fragment, savedInstanceState);
  }

  /**
   * Both lifecycle hooks are empty because the landing controller registers nothing with a model.
   */
  @Override
  protected	void	onStop() {
    // Nop
  }

  @Override
  protected	void	onStart() {
    // Nop
  }

  IbKeyLandingController(Bundle savedInstanceState, IbKeyBaseActivity activity, final int controllerContainerId) {
    // The bypass flag is read once, here, and frozen into the fragment's argument bundle.
    super(savedInstanceState, activity, controllerContainerId, IbKeyLandingFragment.createArguments(BaseClient.getInstance().isReadOnlyBypassAllowed()));
  }

  @Override
  public	IbKeyFragmentController.BackPressResult	handleBackPressed() {
    IbKeyFragmentController.BackPressResult	result = super.handleBackPressed();
    // When nothing deeper handled back, leaving the landing screen cancels the authentication and
    // the session (as back does on the auth screen) before the activity goes back.
    if (!result.handled) {
      LogoutManager.logout(LogoutReason.interrupted);
      result = IbKeyFragmentController.BackPressResult.HANDLED_AND_BACK;
    }
    return	result;
  }

  @Override
  protected	Fragment instantiateFragment() {
    return	createFragment();
  }

  @Override
  public void onReadOnlyClicked() {
    // Continues the pending authentication in read-only mode.
    SessionClient.getInstance().getLoginSubscription().onB2fRo();
  }

  @Override
  public void	onTwoFactorClicked() {
    // let recovery msg to be shown later
    AppPreferences.INSTANCE.setIbKeyUuidRecoveryDeclined(false);
    // The recovery-declined flag is cleared before the login subscription continues the two-factor
    // path.
    SessionClient.getInstance().getLoginSubscription().onTwoFactorClicked();
  }

  @Override
  public void onMigrateClicked() {
    // The host activity is the context the migration is started from.
    ComponentLocator.getInstance().startIbKeyMigration(getActivity(), true);
  }
}
