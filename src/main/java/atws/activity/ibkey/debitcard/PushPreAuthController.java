/*
 * Handles a pre-authorization for a single card whose data arrives in the launch extras built by
 * createArguments, backed by a DebitCardProfileModel. One push pre-authorization fragment offers
 * authorize, deny and disable. Authorize and disable reuse BaseCardController's PIN,
 * pre-authorization and lock flow, while deny only shows an alert. The closing alerts finish the
 * activity rather than return to an earlier screen, and fingerprint authentication uses the
 * challenge activity's manager.
 */
package atws.activity.ibkey.debitcard;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import app.DateUtils;

import atws.activity.ibkey.IbKeyAlertFragment;
import atws.activity.ibkey.IbKeyBaseActivity;
import atws.activity.ibkey.challenge.IbKeyChallengeActivitySingleInstance;
import atws.app.R;
import atws.ibkey.model.BaseIbKeyModel;
import atws.ibkey.model.debitcard.DebitCard;
import atws.ibkey.model.debitcard.DebitCardProfileModel;
import atws.ibkey.model.debitcard.HowMuchCanISpendAction;
import atws.ibkey.model.debitcard.PreauthParams;
import atws.shared.auth.token.AuthCallback;
import atws.shared.auth.token.FingerprintAuthManager;
import atws.shared.lang.ResourceLookup;

import AlvoVik.VerificationMethod;

import java.text.SimpleDateFormat;
import java.util.Date;

class PushPreAuthController extends BaseCardController<DebitCardProfileModel> implements IbKeyCardPushPreAuthFragment.PreAuthActions {

  private static final String IBKEY_DEBITCARD_PRN_PUSH = "IbKeyCardPushPreAuthController.rpm";
  private static final String IBKEY_DEBITCARD_PAYMENT_PUSH = "IbKeyCardPushPreAuthController.payment";
  private static final String PUSH_PREAUTH_FRAGMENT_TAG = "PushPreauthTag";

  /**
   * Stores rpm as the string used to build the DebitCard, and a PreauthParams marked IN_PERSON
   * with nonce as first part, pop as second and mrn as third. The PIN screen for request 1
   * therefore shows pop, a space and nonce, with mrn passed separately.
   */
  public static Bundle createArguments(String rpm, String mrn, String pop, String nonce) {
    Bundle args = new Bundle();

    args.putString(IBKEY_DEBITCARD_PRN_PUSH, rpm);
    final PreauthParams paymentNow = new PreauthParams(VerificationMethod.IN_PERSON);
    paymentNow.setThirdPart(mrn);
    paymentNow.setFirstPart(nonce);
    paymentNow.setSecondPart(pop);
    args.putParcelable(IBKEY_DEBITCARD_PAYMENT_PUSH, paymentNow);

    return args;
  }

  PushPreAuthController(Bundle savedInstanceState, IbKeyBaseActivity activity, int containerId, Bundle extras) {
    super(savedInstanceState, activity, containerId, extras);
    final FragmentManager fm = getFragmentManager();
    // On a fresh start the card and payment come from the extras and a new fragment is added.
    // After recreation the base constructor has already restored them from saved state, and only
    // the existing fragment is reconnected.
    if (savedInstanceState == null) {
      DebitCard card = new DebitCard(getExtras().getString(IBKEY_DEBITCARD_PRN_PUSH), /*local only*/false);
      setCard(card);
      setPayment((PreauthParams) getExtras().getParcelable(IBKEY_DEBITCARD_PAYMENT_PUSH));
      IbKeyCardPushPreAuthFragment fragment = IbKeyCardPushPreAuthFragment.newInstance(card.getMaskedNumber(), getPayment());
      // Hands the fragment this controller, which implements its PreAuthActions.
      fragment.lookupModel(this);

      fm.beginTransaction()
          .add(containerId, fragment, PUSH_PREAUTH_FRAGMENT_TAG)
          .commit();
    } else {
      IbKeyCardPushPreAuthFragment fragment = (IbKeyCardPushPreAuthFragment) fm.findFragmentByTag(PUSH_PREAUTH_FRAGMENT_TAG);
      if (fragment != null) {
        fragment.lookupModel(this);
      }
    }
  }

  @Override
  protected BaseIbKeyModel getBaseModel() {
    return getDebitCardProfileModel();
  }

  @Override
  protected String getValue() {
    return DebitCardProfileModel.TAG;
  }

  protected DebitCardProfileModel getDebitCardProfileModel() {
    return getStrings().getDebitCardProfileModel(getTransactionId());
  }

  @Override
  protected void registerListeners() {
    getModel().setResultListener(this);
  }

  @Override
  protected void unregisterListeners() {
    getModel().setResultListener(null);
  }

  /**
   * Follows the same scheme as CardPreAuthController.formatExpiry but uses the run-card-again
   * period message; the date fallback uses the same resource.
   */
  @Override
  protected String formatExpiry(final long expiryMillis) {
    String expire;
    String expiryPeriod = DateUtils.formatDuration(expiryMillis - System.currentTimeMillis());
    if (expiryPeriod != null) {
      expire = ResourceLookup.getFormattedString(R.string.IBKEY_DEBITCARD_RUN_CARD_AGAIN_PERIOD, expiryPeriod);
    } else {
      expire = ResourceLookup.getFormattedString(
          R.string.IBKEY_DEBITCARD_PREAUTHORIZE_SUCCESS_DATE,
          (new SimpleDateFormat()).format(new Date(expiryMillis))
      );
    }
    return expire;
  }

  @Override
  protected int regenerateTransactionId() {
    // String resource whose text appears in the success alert after authorization.
    return R.string.IBKEY_DEBITCARD_AUTHORIZATION_SUCCESSFUL;
  }

  @Override
  protected FingerprintAuthManager createFingerprintAuth(FragmentManager fragmentManager, AuthCallback authCallback) {
    // The PIN screen's fingerprint option uses the challenge activity's fingerprint manager.
    return new IbKeyChallengeActivitySingleInstance.ChallengeFingerprintAuthManager(fragmentManager, authCallback);
  }

  @Override
  public BackPressResult handleBackPressed() {
    // When the base leaves the press unhandled, alerts 11 and 12 finish the activity; with any
    // other alert, or none, the press is reported as not handled and back proceeds.
    BackPressResult backPressResult = super.handleBackPressed();
    if (!backPressResult.handled) {
      int result = getAlertResult();
      switch (result) {
        case 11:
        case 12:
          getActivity().finish();
          backPressResult = BackPressResult.HANDLED_AND_NOTBACK;
          break;
        default:
          backPressResult = BackPressResult.NOTHANDLED_AND_BACK;
          break;
      }
    }
    return backPressResult;
  }

  @Override
  public void onDeny() {
    // Alert 8 has only a Back button; closing it finishes the activity in onAlertClosed.
    showAlert(
        8,
        ResourceLookup.getString(R.string.IBKEY_DEBITCARD_TRANSACTION_DENIED),
        ResourceLookup.getString(R.string.IBKEY_DEBITCARD_TRANSACTION_DENIED_MSG),
        IbKeyAlertFragment.getWarningIcon(),
        0,
        R.string.BACK
    );
  }

  @Override
  public void onAuthorize() {
    // Request id 1 uses BaseCardController's pre-authorization PIN fragment to show the pushed
    // payment.
    requestPin(/*pre-authorization*/ 1, /*SoftToken*/true,
        /*title*/R.string.AUTHORIZE_TRANSACTION,
        /*subtitle*/R.string.IBKEY_DEBITCARD_PRE_AUTHORIZATION_AMOUNT,
        /*positiveButton*/R.string.IBKEY_DEBITCARD_AUTHORIZE, /*hasFingerprint*/true, /*toLoginButton*/null
    );
  }

  @Override
  public void onDisableCard() {
    // Shows a confirmation before locking; this controller calls requestDisablePin only with true.
    if (!isAlertDialogVisible()) {
      showAlertDialog(
          ResourceLookup.getString(R.string.IBKEY_DEBITCARD_DISABLE_CARD_),
          ResourceLookup.getString(R.string.IBKEY_DEBITCARD_DISABLING_CARD_WILL_DENY),
          ResourceLookup.getString(R.string.IBKEY_DEBITCARD_DISABLE_CARD),
          ResourceLookup.getString(R.string.CANCEL)
      );
    }
  }

  @Override
  public void onDialogButtonClicked(int alertId, DialogInterface dialog, int button) {
    // Negative leaves the screen as it is; positive asks for the PIN to lock the card.
    switch (button) {
      case DialogInterface.BUTTON_NEGATIVE:
        break;
      case DialogInterface.BUTTON_POSITIVE:
        requestDisablePin(true);
        break;
      default:
        log.debug("non supported: " + button);
    }
  }

  @Override
  public void onAlertClosed(int alertId) {
    // alert 8: transaction denied
    if (alertId == 8) {
      getActivity().finish();
    } else {
      super.onAlertClosed(alertId);
    }
  }

  @Override
  protected void onCardDisabled(boolean lock, int backstackId) {
    // Replaces the base hook: instead of returning to a previous screen it shows success alert 12,
    // whose back handling finishes the activity. lock and backstackId are not used.
    showAlert(
        12,
        ResourceLookup.getString(R.string.IBKEY_DEBITCARD_DISABLE_SUCCESS),
        null, IbKeyAlertFragment.getSuccessIcon(),
        R.string.DONE, 0
    );
  }

  @Override
  public void onSpendResult(HowMuchCanISpendAction.SpendResult spendResult) {
    // spending results are not used in this flow
  }
}
