/*
 * Shared controller logic for debit card screens that asks for a PIN, then sends either a
 * pre-authorization or a lock/unlock request to a DebitCardModel and turns the model's result
 * callbacks into alerts. The card, payment, disable flag and disable back stack id are saved to
 * and restored from the instance state Bundle under fixed keys, so a recreated controller resumes
 * the same request. A PIN success for request 1 or 2 shows progress, registers this controller as
 * the model's result listener and starts the model call. onPreauthResult and onLockResult then
 * dismiss progress and show alert 11 or 12, and dismissing those alerts or pressing back unwinds
 * the fragment back stack. Subclasses supply the expiry text, the success string resource and a
 * hook that runs after a lock succeeds.
 */
package atws.activity.ibkey.debitcard;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import atws.activity.ibkey.IbKeyAlertFragment;
import atws.activity.ibkey.IbKeyBaseActivity;
import atws.activity.ibkey.IbKeyFragmentController;
import atws.app.R;
import atws.ibkey.model.debitcard.DebitCard;
import atws.ibkey.model.debitcard.DebitCardLockAction;
import atws.ibkey.model.debitcard.DebitCardModel;
import atws.ibkey.model.debitcard.PreauthParams;
import atws.ibkey.model.debitcard.PreauthorizeAction;
import atws.shared.lang.ResourceLookup;

import com.connection.util.Mapper;

/**
 * M is the concrete model type; the controller is also the model's ResultListener, so
 * onPreauthResult and onLockResult arrive here once onReadOnlyClicked has registered it.
 */
abstract class BaseCardController<M extends DebitCardModel> extends IbKeyFragmentController<M> implements DebitCardModel.ResultListener {
  private static final String IBKEY_DEBITCARD_CARD = "IbKeyBaseCardController.card";
  private static final String IBKEY_DEBITCARD_PAYMENT = "IbKeyBaseCardController.payment";
  private static final String IBKEY_DEBITCARD_DISABLE = "IbKeyBaseCardController.disable";
  private static final String IBKEY_DEBITCARD_DISABLE_CARD_BACKSTACK_ID_TAG = "IbKeyBaseCardController.disableCardBackstackId";

  /**
   * True when the pending PIN request is to lock (disable) the card, false when it is to unlock;
   * onPinSucceeded reads it to pick the lock argument of lockDebitCard.
   */
  private boolean disable;
  /*
   * Used to return to details screen after BE error
   */
  private int disableBackstackId = -1;

  /**
   * Request id for the lock/unlock PIN; id 1 is the pre-authorization PIN, and both are handled in
   * createPinFragment and onPinSucceeded.
   */
  private static final int DISABLE_REQUEST_ID = 2;

  private DebitCard card;
  private PreauthParams payment;

  /**
   * When savedInstanceState is null the fields keep their defaults; otherwise each is read back
   * under the same key that onSaveInstanceState wrote, and disableBackstackId falls back to -1 if
   * its key is absent.
   */
  BaseCardController(Bundle savedInstanceState, IbKeyBaseActivity activity, int containerId, Bundle extras) {
    super(savedInstanceState, activity, containerId, extras);
    if (savedInstanceState != null) {
      card = savedInstanceState.getParcelable(IBKEY_DEBITCARD_CARD);
      payment = savedInstanceState.getParcelable(IBKEY_DEBITCARD_PAYMENT);
      disable = savedInstanceState.getBoolean(IBKEY_DEBITCARD_DISABLE);
      disableBackstackId = savedInstanceState.getInt(IBKEY_DEBITCARD_DISABLE_CARD_BACKSTACK_ID_TAG, disableBackstackId);
    }
  }

  protected DebitCard getCard() {
    return card;
  }

  protected PreauthParams getPayment() {
    return payment;
  }

  protected void setCard(DebitCard card) {
    this.card = card;
  }

  protected void setPayment(PreauthParams payment) {
    this.payment = payment;
  }

  /**
   * Delegates with null extras, for controllers that take no launch arguments.
   */
  BaseCardController(Bundle savedInstanceState, IbKeyBaseActivity activity, int containerId) {
    this(savedInstanceState, activity, containerId, (Bundle) null);
  }

  /**
   * Builds the expiry text for the pre-authorization success alert from an absolute time in
   * milliseconds.
   */
  protected abstract String formatExpiry(long expiryMillis);

  /**
   * Hook that runs after a lock or unlock succeeds and the card's locked flag has been updated;
   * backstackId is the stack entry recorded for the request, or -1. The base does nothing.
   */
  protected void onCardDisabled(boolean lock, int backstackId) {
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // The keys must match the ones read in the constructor, or a recreated controller loses this
    // state.
    outState.putParcelable(IBKEY_DEBITCARD_CARD, card);
    outState.putParcelable(IBKEY_DEBITCARD_PAYMENT, payment);
    outState.putBoolean(IBKEY_DEBITCARD_DISABLE, disable);
    outState.putInt(IBKEY_DEBITCARD_DISABLE_CARD_BACKSTACK_ID_TAG, disableBackstackId);
  }

  protected abstract int regenerateTransactionId();

  /**
   * Steps in only when the base class leaves the press unhandled and alert 12 is showing. With a
   * recorded stack entry it pops back to just before that entry and stays on the screen; without
   * one it lets the back press proceed. Resetting the id to -1 keeps a later press from popping a
   * stale entry.
   */
  @Override
  public BackPressResult handleBackPressed() {
    BackPressResult backPressResult = super.handleBackPressed();

    // alert 12: disabling the card failed
    if (!backPressResult.handled && getAlertResult() == 12) {
      if (disableBackstackId >= 0) {
        getFragmentManager().popBackStack(disableBackstackId, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        disableBackstackId = -1;

        backPressResult = BackPressResult.HANDLED_AND_NOTBACK;
      } else {
        backPressResult = BackPressResult.HANDLED_AND_BACK;
      }
    }

    return backPressResult;
  }

  /**
   * For request 1 the PIN screen shows the payment's second and first parts joined by a space,
   * with the third part passed separately. For example, second "100" and first "USD" give "100
   * USD". getPayment() must already be set. Other ids fall back to the base PIN fragment.
   */
  @Override
  protected IbKeyBasePinFragment createPinFragment(int requestId, int backstackName, int topLabel, int button) {
    IbKeyBasePinFragment result;
    switch (requestId) {
      case 1: // pre-authorization
        PreauthParams paymentData = getPayment();
        result = IbKeyCardPreAuthPinFragment.newInstance(
            backstackName,
            topLabel,
            /*formatted date and amount*/ paymentData.getSecondPart() + " " + paymentData.getFirstPart(),
            paymentData.getThirdPart()
        );
        break;
      default:
        result = super.createPinFragment(requestId, backstackName, topLabel, button);
        break;
    }
    return result;
  }

  /**
   * Stores the direction first because onPinSucceeded reads disable later; true picks the disable
   * labels and false the enable labels.
   */
  void requestDisablePin(boolean lock) {
    disable = lock;
    requestPinWithoutTitle(
        DISABLE_REQUEST_ID, true,
        /*top label*/ disable ? R.string.IBKEY_DEBITCARD_PLEASE_ENTER_PIN_DISABLE : R.string.IBKEY_DEBITCARD_PLEASE_ENTER_PIN_ENABLE,
        /*button*/ disable ? R.string.IBKEY_DEBITCARD_DISABLE_CARD : R.string.IBKEY_DEBITCARD_ENABLE_CARD,
        true,
        null
    );
  }

  /**
   * Replaces the model with whatever refreshModelIfNeeded returns and, through the mapper, sets
   * this controller as its result listener. This way the results of the request started right
   * after come back here.
   */
  void onReadOnlyClicked() {
    setModel(refreshModelIfNeeded(getModel(), new Mapper<M, Boolean>() {
      @Override
      public Boolean apply(M model) {
        model.setResultListener(BaseCardController.this);
        return true;
      }
    }));
  }

  @Override
  protected void onPinSucceeded(int requestId, int backstackId, String pin) {
    // showProgress returning false means a progress fragment already exists; the request is then
    // dropped and logged, so repeated taps send only one request.
    switch (requestId) {
      case 1: // pre-authorization
        if (showProgress()) {
          onReadOnlyClicked();
          ((DebitCardModel) getModel()).authorizeDebitCard(getCard().getNumber(), getPayment(), pin);
        } else {
          log.error("IbKeyBaseCardController.onRequestPinResult() for PreAuth. ignored - progressFragment exist. fast clicks?");
        }
        break;
      case DISABLE_REQUEST_ID:
        if (showProgress()) {
          // Recorded before the request so that onLockResult and back handling can return to the
          // screen that was showing before the PIN entry.
          disableBackstackId = backstackId;
          onReadOnlyClicked();
          ((DebitCardModel) getModel()).lockDebitCard(card.getNumber(), /*token*/ pin, /*lock*/ disable);
        } else {
          log.error("IbKeyBaseCardController.onRequestPinResult() for Disable Card ignored - progressFragment exist. fast clicks?");
        }
        break;
      default:
        log.debug("Unexpected PIN request id = " + requestId + " arrived.");
        break;
    }
  }

  @Override
  public void onAlertDismissed(int alertId) {
    // Dismissing the pre-authorization alert (11) or the lock alert (12) acts like a back press,
    // which then reaches the alert handling in handleBackPressed.
    switch (alertId) {
      case 11:
      case 12:
        getActivity().onBackPressed();
        break;
      default:
        super.onAlertDismissed(alertId);
    }
  }

  @Override
  public void onPreauthResult(PreauthorizeAction.PreauthResult preauthResult) {
    // A null result is ignored and the progress stays up. When the result has a value, that
    // value's message is shown in alert 11; without one, alert 11 shows the subclass's text and
    // formatted expiry with the success icon.
    if (preauthResult != null) {
      dismissProgress();
      if (preauthResult.hasValue()) {
        showResultAlert(preauthResult.getValue().getMessage(), 11, /*Back*/true);
      } else {
        final String transactionId = ResourceLookup.getString(regenerateTransactionId());
        String expire = formatExpiry(preauthResult.getExpiration());

        showAlert(11, /*Back*/true, transactionId, expire,
            IbKeyAlertFragment.getSuccessIcon(), R.string.DONE, /*neutralButton - not used*/0
        );
      }
    }
  }

  @Override
  public void onLockResult(DebitCardLockAction.LockResult lockResult) {
    // When the result has a value, its message is shown in alert 12, and that alert's stack entry
    // is kept only if the PIN step recorded none. Without a value, the card's locked flag is
    // updated, the subclass hook runs with the recorded entry, and the id is reset to -1.
    if (lockResult != null) {
      dismissProgress();
      if (lockResult.hasValue()) {
        int backstackid = showResultAlert(lockResult.getValue().getMessage(), 12, /*Back*/true);

        if (disableBackstackId < 0) {
          disableBackstackId = backstackid;
        }
      } else {
        getCard().setLocked(lockResult.isLocked()); // we need to update model.

        onCardDisabled(lockResult.isLocked(), disableBackstackId);
        disableBackstackId = -1;
      }
    }
  }
}
