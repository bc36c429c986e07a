/*
 * Drives the debit card screens of a DebitCardListModel: a card list or a single card, the card
 * details, an amount and merchant picker, the spending-limit (HMCIS) check, card locking and
 * pre-authorization. A retained BitmapFragment tagged "bitmap" supplies card images to the list
 * and card fragments. After recreation, fragments are found again by tag and re-wired to this
 * controller, and hmcisBackstackId is saved along with the base class state. PIN request 5 is
 * handled here, while ids 1 and 2 go to BaseCardController. Results come back through listener
 * callbacks and update the card fragment, the merchant list or an alert.
 */
package atws.activity.ibkey.debitcard;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewCompat;
import android.transition.Slide;
import android.transition.TransitionInflater;
import android.view.View;

import app.DateUtils;

import atws.activity.ibkey.IbKeyAlertFragment;
import atws.activity.ibkey.IbKeyBaseActivity;
import atws.activity.ibkey.directdebit.IbKeyDdActivity;
import atws.app.R;
import atws.ibkey.IbKeyPinError;
import atws.ibkey.model.BaseIbKeyModel;
import atws.ibkey.model.debitcard.DebitCard;
import atws.ibkey.model.debitcard.DebitCardListModel;
import atws.ibkey.model.debitcard.HowMuchCanISpendAction;
import atws.ibkey.model.debitcard.Merchant;
import atws.ibkey.model.debitcard.PreauthParams;
import atws.ibkey.model.debitcard.UpdateMerchantsAction;
import atws.shared.lang.ResourceLookup;

import AlvoVik.IbKeyClient;
import AlvoVik.VerificationMethod;

import java.text.SimpleDateFormat;
import java.util.Date;


/**
 * Listens to its own fragments, to the alert dialog and to the model's merchant results, in
 * addition to the base result callbacks.
 */
class CardPreAuthController extends BaseCardController<DebitCardListModel> implements IbKeyAlertFragment.ActionListener, IbKeyCardPreAuthCardFragment.CardListener, IbKeyCardPreAuthListFragment.ListListener, IbKeyCardPreAuthSelectAmountFragment.SelectAmountListener, DebitCardListModel.MerchantsResultListener {
  private static final String IBKEY_DEBITCARD_HMCIS_BACKSTACK_ID_TAG = "IbKeyCardPreAuthController.hmcisBackstackId";

  private IbKeyCardPreAuthListFragment listFragment;
  private IbKeyCardPreAuthCardFragment cardFragment;
  private IbKeyCardPreAuthSelectAmountFragment selectAmountFragment;
  private BitmapFragment bitmap;

  /**
   * Back stack id to return to after the HowMuchCanISpend (balance) request
   */
  private int hmcisBackstackId = -1;

  @Override
  protected BaseIbKeyModel getBaseModel() {
    return getDebitCardListModel();
  }

  CardPreAuthController(Bundle savedInstanceState, IbKeyBaseActivity activity, int containerId) {
    super(savedInstanceState, activity, containerId);

    log.trace("IbKeyCardPreAuthController<>");
    final FragmentManager fm = getFragmentManager();

    // The bitmap fragment is looked up by tag first so a retained instance is reused after
    // recreation; a new one is added with no container, since it holds data only.
    bitmap = (BitmapFragment) fm.findFragmentByTag("bitmap");

    if (bitmap == null) {
      bitmap = new BitmapFragment();
      bitmap.setRetainInstance(true);

      fm.beginTransaction().add(bitmap, "bitmap").commit();
    }

    // A fresh start builds the initial screen. A restore only reconnects the fragments that the
    // FragmentManager recreated, handing them this controller and the shared data again.
    if (savedInstanceState == null) {
      showInitialScreen();
      /*
      DONTTOUCH: title must always be visible
       */
      getToolbar().getTitleView().setVisibility(View.VISIBLE);
      hmcisBackstackId = -1;
    } else {
      hmcisBackstackId = savedInstanceState.getInt(IBKEY_DEBITCARD_HMCIS_BACKSTACK_ID_TAG, -1);
      listFragment = (IbKeyCardPreAuthListFragment) fm.findFragmentByTag("list");
      if (listFragment != null) {
        setupListFragment();
      }

      cardFragment = (IbKeyCardPreAuthCardFragment) fm.findFragmentByTag("card");
      if (cardFragment != null) {
        setupCardFragment(cardFragment);
      }

      selectAmountFragment = (IbKeyCardPreAuthSelectAmountFragment) fm.findFragmentByTag(SELECT_AMOUNT_TAG);
      if (selectAmountFragment != null) {
        selectAmountFragment.setListener(this);
      }
    }

  }

  @Override
  protected String getValue() {
    return DebitCardListModel.TAG;
  }

  /**
   * The model comes from getStrings(), keyed by the current transaction id.
   */
  protected DebitCardListModel getDebitCardListModel() {
    return getStrings().getDebitCardListModel(getTransactionId());
  }

  @Override
  protected void registerListeners() {
    getModel().setResultListener(this);
  }

  @Override
  protected void unregisterListeners() {
    // The cast picks the MerchantsResultListener overload of setResultListener.
    getModel().setResultListener((DebitCardListModel.MerchantsResultListener) null);
  }

  /**
   * String resource whose text appears in the success alert after a pre-authorization.
   */
  @Override
  protected int regenerateTransactionId() {
    return R.string.IBKEY_DEBITCARD_PRE_AUTHORIZATION_RECEIVED;
  }

  @Override
  protected String formatExpiry(final long expiryMillis) {
    String expire;
    // Formats the time left until expiryMillis. If DateUtils.formatDuration returns null, the
    // message shows the absolute date in SimpleDateFormat's default pattern for the default locale
    // instead.
    String expiryPeriod = DateUtils.formatDuration(expiryMillis - System.currentTimeMillis());
    if (expiryPeriod != null) {
      expire = ResourceLookup.getFormattedString(R.string.IBKEY_DEBITCARD_PREAUTHORIZE_SUCCESS_PERIOD, expiryPeriod);
    } else {
      expire = ResourceLookup.getFormattedString(
          R.string.IBKEY_DEBITCARD_PREAUTHORIZE_SUCCESS_DATE,
          (new SimpleDateFormat()).format(new Date(expiryMillis))
      );
    }
    return expire;
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putInt(IBKEY_DEBITCARD_HMCIS_BACKSTACK_ID_TAG, hmcisBackstackId);

  }

  @Override
  public BackPressResult handleBackPressed() {
    // Runs after the base handling, which covers alert 12. For alert 11 it pops the back stack
    // entry named SELECT_AMOUNT_TAG inclusively, returning to the screen that was showing before
    // the amount screen. For alert 13 it pops to the stored HMCIS entry if there is one, and
    // otherwise lets back proceed.
    BackPressResult backPressResult = super.handleBackPressed();
    if (!backPressResult.handled) {
      int result = getAlertResult();
      switch (result) {
        case 11:
          getFragmentManager().popBackStack(SELECT_AMOUNT_TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
          backPressResult = BackPressResult.HANDLED_AND_NOTBACK;
          break;
        case 13: // spending check (HMCIS) alert
          if (hmcisBackstackId >= 0) {
            getFragmentManager().popBackStack(hmcisBackstackId, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            hmcisBackstackId = -1;
            backPressResult = BackPressResult.HANDLED_AND_NOTBACK;
          } else {
            backPressResult = BackPressResult.HANDLED_AND_BACK;
          }
          break;
      }
    }

    return backPressResult;
  }

  @Override
  public void onAlertDismissed(int alertId) {
    // Dismissing the spending alert 13 acts as a back press; other ids, including 11 and 12, go to
    // the base class.
    switch (alertId) {
      case 13:
        getActivity().onBackPressed();
        break;
      default:
        super.onAlertDismissed(alertId);
    }
  }

  /**
   * Requires listFragment to be set; it passes the fragment the model's current cards, the shared
   * bitmaps and this listener.
   */
  private void setupListFragment() {
    listFragment.setCards(getModel().getCards());
    listFragment.setBitmapFragment(bitmap);
    listFragment.setListener(this);
  }

  private void createListFragment(boolean readOnly) {
    listFragment = IbKeyCardPreAuthListFragment.newInstance(readOnly);
    setupListFragment();
  }

  /**
   * The title is the PRN label, a colon and the selected card's masked number, so a card must
   * already be set.
   */
  private void createSelectAmountFragment() {
    selectAmountFragment = IbKeyCardPreAuthSelectAmountFragment.newInstance(
        ResourceLookup.getString(R.string.PRN) + ": " + getCard().getMaskedNumber()
    );
    selectAmountFragment.setListener(this);
  }

  /**
   * Used both as the fragment tag and as the back stack entry name; handleBackPressed pops by this
   * name for alert 11.
   */
  private static final String SELECT_AMOUNT_TAG = "select_amount";

  private void showSelectAmount() {
    createSelectAmountFragment();
    replaceFragment(selectAmountFragment, SELECT_AMOUNT_TAG, true, SELECT_AMOUNT_TAG);
  }

  private void showInitialScreen() {
    // Without IB Key activated on this device the cards can only be viewed.
    boolean readOnly = !IbKeyClient.isAppActivatedLite2(BaseIbKeyModel.isOnline(), getModel().getConfig());

    // When IB Key is active and the model reports a single card, the list is skipped and the card
    // screen opens directly; read-only users always get the list. Neither initial fragment is
    // added to the back stack.
    if (!readOnly && getModel().hasSingleCard()) {
      setCard(getModel().getCards().get(0));
      cardFragment = IbKeyCardPreAuthCardFragment.newInstance();
      setupCardFragment(cardFragment);
      getFragmentManager().beginTransaction()
          .add(getContainerId(), cardFragment, "card")
          .commit();
    } else {
      createListFragment(readOnly);
      getFragmentManager().beginTransaction()
          .add(getContainerId(), listFragment, "list")
          .commit();
    }
  }

  /**
   * Reloads the selected card into the card fragment so it shows the card's actual locked state
   * again, for example after the disable dialog closes without locking.
   */
  private void updateCardFragment() {
    cardFragment.lookupModel(getCard());
  }

  private void setupCardFragment(IbKeyCardPreAuthCardFragment cardFragment) {
    cardFragment.setListener(this);
    cardFragment.setBitmapFragment(bitmap);
    cardFragment.lookupModel(getCard());
  }

  /**
   * The card fragment is created with the clicked view's transition name, so the shared-element
   * move animation links the list image to the card image. The replace is added to the back stack,
   * so back returns to the list.
   */
  @Override
  public void onCardClicked(DebitCard card, View transitionView) {
    setCard(card);

    cardFragment = IbKeyCardPreAuthCardFragment.newInstance(ViewCompat.getTransitionName(transitionView));
    setupCardFragment(cardFragment);

    cardFragment.setSharedElementEnterTransition(
        TransitionInflater
            .from(getActivity())
            .inflateTransition(android.R.transition.move)
    );
    // Slide is only available from Lollipop on.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      cardFragment.setEnterTransition(new Slide());
    }

    getFragmentManager()
        .beginTransaction()
        .addSharedElement(transitionView, ViewCompat.getTransitionName(transitionView))
        .setCustomAnimations(
            android.R.anim.fade_in,
            android.R.anim.fade_out
        )
        .replace(getContainerId(), cardFragment, "card")
        .addToBackStack(null)
        .commit();
  }

  @Override
  public void onDirectDebitClicked() {
    IbKeyDdActivity.launch((Context) getActivity());
  }

  @Override
  public void onPreAuthClicked() {
    // The amount screen is created first so onMerchantsUpdated has a fragment to fill; the
    // listener is registered before loadMerchants so its result comes back here.
    showSelectAmount();
    onReadOnlyClicked();
    getModel().loadMerchants();
  }

  @Override
  public void onDisableChanged(boolean disable) {
    boolean locked = getCard().isLocked();
    // The card's locked flag and the requested disable value are checked for two mismatched
    // cases: one asks for confirmation, the other goes straight to the PIN. Any other combination
    // is a no-op.
    if (!locked && disable) {
      // Skips a second dialog while one is already showing; the dialog's buttons report back to
      // onDialogButtonClicked.
      if (!isAlertDialogVisible()) {
        showAlertDialog(
            ResourceLookup.getString(R.string.IBKEY_DEBITCARD_DISABLE_CARD_),
            ResourceLookup.getString(R.string.IBKEY_DEBITCARD_DISABLING_CARD_WILL_DENY),
            ResourceLookup.getString(R.string.IBKEY_DEBITCARD_DISABLE_CARD),
            ResourceLookup.getString(R.string.CANCEL)
        );
      }
    } else if (locked && !disable) {
      // Enabling a locked card goes straight to the PIN without confirmation.
      requestDisablePin(false);
    }
  }

  /**
   * PIN request id for the spending-limit check, distinct from the base ids 1 and 2.
   */
  private static final int SPENDING_HMCIS_REQUEST_ID = 5;

  @Override
  public void onPinRequested() {
    requestPinWithoutTitle(
        SPENDING_HMCIS_REQUEST_ID, true, R.string.IBKEY_DEBITCARD_HMCIS,
        /*button*/ R.string.SUBMIT,
        true, null
    );
  }

  @Override
  protected void onPinSucceeded(int requestId, int backstackId, String pin) {
    if (requestId == SPENDING_HMCIS_REQUEST_ID) {
      if (showProgress()) {
        // Recorded so onSpendResult and back handling can pop the PIN entry and everything above
        // it.
        hmcisBackstackId = backstackId;
        onReadOnlyClicked();
        getModel().checkSpendingLimit(getCard().getNumber(), pin);
      } else {
        /*
        Button was pressed several times while performing long lasting operation
         */
        log.error("IbKeyCardPreAuthController.onRequestPinResult() for HowMuchCanISpend (Balance) ignored - progressFragment exist. fast clicks?");
      }
    } else {
      super.onPinSucceeded(requestId, backstackId, pin);
    }
  }

  @Override
  public void onAmountSelected(Merchant merchant, int amount, String currency) {
    // The amount is checked against the model's settings first, and the outcome is always shown on
    // the amount screen; only SUCCEED continues to the PIN.
    IbKeyPinError pinError = getModel().getSettings().validateAmount(amount);
    selectAmountFragment.setAmountStatus(pinError);

    if (pinError == IbKeyPinError.SUCCEED) {

      // A fresh payment is built per attempt: currency first, amount second, merchant name
      // third; the PIN screen shows the amount before the currency.
      setPayment(new PreauthParams(VerificationMethod.ONLINE));
      // A null merchant leaves the third part null.
      getPayment().setThirdPart(merchant != null ? merchant.getMerchantName() : null);
      getPayment().setSecondPart(Integer.toString(amount));
      getPayment().setFirstPart(currency);

      // Request id 1 sends the PIN screen to BaseCardController.createPinFragment's
      // pre-authorization case and the result to its onPinSucceeded.
      requestPin(
          /*pre-authorization*/ 1, true,
          /*top label*/ 0, R.string.IBKEY_DEBITCARD_PRE_AUTHORIZATION_AMOUNT,
          /*button*/ R.string.IBKEY_DEBITCARD_AUTHORIZE, true, null
      );
    }
  }

  @Override
  public void onDialogButtonClicked(int alertId, DialogInterface dialog, int button) {
    // Positive confirms disabling and asks for the PIN; negative resets the card screen, as cancel
    // and dismiss do below.
    switch (button) {
      case DialogInterface.BUTTON_NEGATIVE:
        updateCardFragment();
        break;
      case DialogInterface.BUTTON_POSITIVE:
        requestDisablePin(true);
        break;
      default:
        log.debug("non supported: " + button);
    }
  }

  @Override
  public void onDialogCancelled(int alertId, DialogInterface dialog) {
    updateCardFragment();
  }

  @Override
  public void onDialogDismissed(int alertId, DialogInterface dialog) {
    updateCardFragment();
  }

  @Override
  protected void onCardDisabled(boolean lock, int backstackId) {
    // After a lock change the card screen is refreshed, and if the PIN step recorded a stack
    // entry, the PIN screen and everything above it are popped.
    super.onCardDisabled(lock, backstackId);
    updateCardFragment();
    if (backstackId >= 0) {
      getFragmentManager().popBackStack(backstackId, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }
  }

  @Override
  public void onSpendResult(HowMuchCanISpendAction.SpendResult spendResult) {
    // A null result is ignored. With a value, its message is shown in alert 13, whose entry is
    // kept only if the PIN step recorded none. Without a value, the recorded PIN entry is popped
    // and the card fragment is updated from the result.
    if (spendResult != null) {
      dismissProgress();

      if (spendResult.hasValue()) {
        int backstackid = showResultAlert(spendResult.getValue().getMessage(), 13, /*Back*/true);
        if (hmcisBackstackId < 0) {
          hmcisBackstackId = backstackid;
        }
      } else {
        if (hmcisBackstackId >= 0) {
          /*
          return back
           */
          getFragmentManager().popBackStack(hmcisBackstackId, FragmentManager.POP_BACK_STACK_INCLUSIVE);
          hmcisBackstackId = -1;
        }

        cardFragment.updateFrom(spendResult);
      }
    }
  }

  @Override
  public void onMerchantsUpdated(UpdateMerchantsAction.UpdateMerchantsResult updateMerchantsResponse) {
    // Ignores a null response; otherwise the merchants are read from the model, not from the
    // response object.
    if (updateMerchantsResponse != null) {
      selectAmountFragment.setMerchants(getModel().getMerchants());
    }

  }

}
