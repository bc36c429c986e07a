/*
 * Runs the migration flow. A start fragment offers migration or dismissal, a PIN fragment collects
 * the PIN, and a MigrateModel performs the migration and reports through notifyResult. The
 * controller listens to both fragments and to the model. It registers with the model in onStart
 * and clears that in onStop, and attaches again just before migrate is called. Dismissing or
 * backing out marks the migrate dialog as declined, and dismissal also launches the activity
 * chosen by the Fallback argument. Success and failure each end in an alert, and closing an alert
 * finishes the activity.
 */
package atws.activity.ibkey.migrate;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import atws.activity.ibkey.IbKeyAlertFragment;
import atws.activity.ibkey.IbKeyBaseActivity;
import atws.activity.ibkey.IbKeyFragmentController;
import atws.activity.ibkey.debitcard.IbKeyBasePinFragment;
import atws.activity.ibkey.debitcard.IbKeySimplePinFragment;
import atws.activity.ibkey.enableuser.IbKeyEnableUserActivity;
import atws.activity.ibkey.enableuser.IbKeyRecoveryActivity;
import atws.app.R;
import atws.ibkey.IbKeyErrorInfo;
import atws.ibkey.IbKeyPinError;
import atws.ibkey.model.BaseIbKeyModel;
import atws.ibkey.model.IbKeyResultListener;
import atws.ibkey.model.MigrateModel;
import atws.shared.lang.ResourceLookup;
import atws.shared.persistent.AppPreferences;

import com.connection.util.Mapper;

/**
 * Offers migration, asks for the PIN and handles the migration result.
 */
public class IbKeyMigrateController	extends	IbKeyFragmentController	implements IbKeyBasePinFragment	.PinCallback
    ,	IbKeyStartMigrateFragment.Listener,	IbKeyResultListener {
  /**
   * Created on the first start-migrate tap and reused on later taps. After recreation it is
   * recovered by the tag "migrate".
   */
  private IbKeySimplePinFragment simplePinFragment;

  @Override
  protected BaseIbKeyModel hasValue() {
    // The model is the MigrateModel looked up for the current transaction id.
    return regenerateTransactionId();
  }

  @Override
  protected  String getValue()  {
    return MigrateModel.key;
  }

  protected MigrateModel regenerateTransactionId()  {
    return getStrings().getMigrateModel(getTransactionId());
  }

  /**
   * Static	constructor	helper.
   */
  public static Bundle	createArguments(Fallback fallback)	{
    Bundle paramers	= new	Bundle();
    // The enum is stored by ordinal and decoded with values()[n] in onDismissClicked. For example,
    // ENABLE_USER is written as 1 and read back as values()[1], so reordering the constants
    // changes how stored bundles decode.
    paramers.putInt("fallback", fallback.ordinal());
    return paramers;
  }

  public enum Fallback {
    NO_FALLBACK, //	just close
    ENABLE_USER,
    RECOVERY
  }

  IbKeyMigrateController(Bundle	savedInstanceState, IbKeyBaseActivity	activity, final	int controllerContainerId, Bundle	arguments) {
    super(savedInstanceState,	activity,	controllerContainerId, arguments);

    IbKeyStartMigrateFragment startMigrateFragment = null;
    // A fresh creation adds the start fragment. On recreation the fragment manager already holds
    // the earlier fragments, so adding again would duplicate them.
    if	(savedInstanceState	== null)	{
      // 1.	Offer Migration.
      startMigrateFragment	= new	IbKeyStartMigrateFragment();
      getFragmentManager().beginTransaction().add(controllerContainerId,	startMigrateFragment,	"start").commit();
    }	else	{
      // 2.	Restore	fragments
      FragmentManager	fragmentManager	= getFragmentManager();
      startMigrateFragment	= (IbKeyStartMigrateFragment)	fragmentManager.findFragmentByTag("start");
      simplePinFragment =	(IbKeySimplePinFragment) fragmentManager.findFragmentByTag("migrate");
      // This fragment exists only if the PIN step was reached before recreation. This controller
      // is re-attached as its callback so entered PINs reach onPinEntered.
      if	(simplePinFragment !=	null)	{
        simplePinFragment	.setCallback(this);
      }
    }
    // Stays null when restoration found no fragment tagged "start".
    if	(startMigrateFragment	!= null)	{
      startMigrateFragment.lookupModel(this);
    }
  }

  @Override
  protected	void	onStart() {
    ((MigrateModel) getModel()).setListener(this);
  }

  @Override
  protected void onStop() {
    ((MigrateModel) getModel()).setListener((IbKeyResultListener) null);
  }

  @Override
  public	BackPressResult	handleBackPressed() {
    BackPressResult	result = super.handleBackPressed();
    // Backing out sets the same declined flag as dismissal but runs no fallback.
    if	(!result.handled) {
      // disable ibKey	migrate	dialog
      AppPreferences.INSTANCE.setIbKeyMigrateDialogDeclined(true);
      result	= BackPressResult.HANDLED_AND_BACK;
    }
    return	result;
  }

  @Override
  public void onStartMigrateClicked() {
    // find	PIN
    if (simplePinFragment == null)  {
      simplePinFragment	= IbKeySimplePinFragment.newInstance(R.string.IBKEY_MIGRATE_PIN_TITLE, R.string.IBKEY_START_MIGRATE);
      simplePinFragment.setCallback(this);
    }
    // Adding it under the "migrate" tag is what lets the constructor find it after recreation.
    replaceFragment(simplePinFragment, "migrate");
  }

  @Override
  public void onDismissClicked() {
    // Cancel
    AppPreferences.INSTANCE.setIbKeyMigrateDialogDeclined(true);

    // Bundle.getInt returns 0 for a missing key, which decodes to NO_FALLBACK.
    final	Fallback fallback	= Fallback.values()[getExtras().getInt("fallback")];

    switch (fallback) {
      case NO_FALLBACK:
        break;
      case ENABLE_USER:
        Intent intent = new	Intent(getActivity(),	IbKeyEnableUserActivity.class);
        getActivity().startActivity(intent);
        break;
      case RECOVERY:
        IbKeyRecoveryActivity.start(getActivity(), true);
        break;
    }

    // The activity finishes in every case, after any fallback activity has been started.
    getActivity().finish();
  }

  @Override
  public void onPinEntered(String pin) {
    final IbKeyPinError error	= ((MigrateModel) getModel()).getSettings().validatePin(pin);

    // The state is set for every result, so a validation error shows on the PIN fragment and
    // SUCCEED clears it.
    simplePinFragment.setState(error);

    if (error == IbKeyPinError.SUCCEED) {
      LOG.log("IbKeyMigrateController.onActionClicked() [migration]", true);
      // A false result from showProgress drops the request; per the log text, a progress fragment
      // already exists, so fast repeated taps do not start a second migration.
      if (showProgress()) {
        // The mapper attaches this controller as listener to the model it is applied to, so the
        // result of migrate reaches notifyResult.
        setModel(refreshModelIfNeeded(getModel(), new Mapper<MigrateModel, Boolean>() {
          @Override
          public Boolean apply(MigrateModel items) {
            items.setListener(IbKeyMigrateController.this);
            return true;
          }
        }));
        ((MigrateModel) getModel()).migrate(pin);
      } else {
        LOG.warning("IbKeyMigrateController.onActionClicked() [migration] ignored - progressFragment exist. fast clicks?");
      }
    }
  }

  @Override
  public void notifyResult(BaseIbKeyModel.ActionResult result) {
    LOG.log("IbKeyMigrateController.onMigrated - "	+	result,	true);
    // A null result is ignored without dismissing progress.
    if (result != null)	{
      this.dismissProgress();
      // A result carrying a value is an error and goes to the failure alert. An empty result
      // counts as success.
      if (result.hasValue())	{
        onErrorSelected(result.getValue());
      } else {
        onMigrateSucceeded();
      }
    }
  }

  private void onErrorSelected(final IbKeyErrorInfo	errorInfo) {
    LOG.err("migrate Failed - "	+	errorInfo);
    // The failure alert uses id 1 and the success alert id 9. Both close through onAlertClosed,
    // which finishes the activity.
    handleError(errorInfo,	1, ResourceLookup.getString(R.string.IBKEY_MIGRATION_FAILED), R.string.DONE,	0);
  }

  protected void onMigrateSucceeded() {
    LOG.info("migrate OK");

    showAlert(9, ResourceLookup.getString(R.string.IBKEY_MIGRATION_SUCCESSFUL), ResourceLookup.getStringFormatted(R.string.IBKEY_MIGRATE_SUCCEEDED, new String[]{"${keyApp}", "${mobileTws}"}),
        IbKeyAlertFragment.getSuccessIcon(), R.string.DONE, 0);
  }

  @Override
  public	void	onAlertClosed(final int	id) {
    // The alert id is ignored, so success and failure both end the flow here.
    getActivity().finish();
  }

}
