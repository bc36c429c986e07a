/*
 * Runs the enable-user screens of the key activation. Streamline mode, read from the activity,
 * picks the first screen, the titles, the texts and the back behaviour. From the continue action
 * it goes to login, then to a phone list or phone entry, a device choice and code entry, and then
 * the PIN activation screen, ending with a success or failure alert. Each model request opens a
 * progress screen, and the matching model callback (onResult, onDevicesLoaded, onImageReady,
 * onActivationResult) closes it before the next fragment replaces the current one. The model's SMS
 * activation code is shared state: null means the activation screen must ask for a code, and a
 * stored code skips that.
 */
package atws.activity.ibkey.enableuser;

import AlvoVik.KeyEdition;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import app.LogUtils;

import atws.activity.base.CollapseManager;
import atws.activity.ibkey.IbKeyAlertFragment;
import atws.activity.ibkey.IbKeyBaseActivity;
import atws.activity.ibkey.IbKeyFragmentController;
import atws.activity.login.LoginActivity;
import atws.app.SessionClient;
import atws.ibkey.IbKeyErrorInfo;
import atws.ibkey.IbKeyPinError;
import atws.ibkey.model.BaseIbKeyModel;
import atws.ibkey.model.EnableUserModel;
import atws.ibkey.model.auth.DeviceAuthListener;
import atws.ibkey.model.auth.PhoneNumber;
import atws.shared.activity.login.SelectAuthFragment;
import atws.shared.auth.AuthLogic;
import atws.shared.lang.ResourceLookup;
import atws.shared.persistent.AppPreferences;

import com.connection.auth2.AuthToken;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements each shown fragment's listener interface, so every fragment reports user actions
 * straight back to this controller.
 */
class IbKeyEnableUserController extends BaseEnableUserController implements IbKeyAddPhoneFragment.PhoneSubmitListener,
        IbKeyEnableUserInfoFragment.InfoListener, IbKeyEnableUserPhoneFragment.PhoneListener, IbKeyEnableUserStreamlineFragment.StreamlineListener,
        SecondFactorFragment.SecondFactorListener, DeviceAuthListener, SelectAuthFragment.SelectAuthListener {

    private IbKeyEnableUserStreamlineFragment streamlineFragment;
    private IbKeyEnableUserInfoFragment infoFragment;
    private IbKeyEnableUserPhoneFragment phoneFragment;
    private IbKeyAddPhoneFragment addPhoneFragment;
    private SecondFactorFragment secondFactorFragment;
    private SelectAuthFragment selectAuthFragment;
    /**
     * Device tokens delivered by onDevicesLoaded; written into the saved state so the device
     * choice survives recreation.
     */
    private ArrayList<AuthToken> authTokens;

    @Override
    protected BaseIbKeyModel hasValue() {
        // Gives the base class the enable-user model looked up by this controller's transaction
        // id.
        return getActivationModel();
    }

    @Override
    protected String getValue() {
        return EnableUserModel.modelName;
    }

    protected EnableUserModel getActivationModel() {
        // Looked up again on every call; no reference to the model is kept.
        return getStrings().getEnableUserModel(getTransactionId());
    }

    /**
     * Returns a title string resource: the login title in streamline mode, otherwise the
     * activity's title.
     */
    @Override
    protected int regenerateTransactionId() {
        //true streamline mode
        return IbKeyEnableUserActivity.isStreamlineMode(getActivity())
                ? atws.app.R.string.LOGIN : IbKeyEnableUserActivity.getTitleResId();
    }

    @Override
    protected String getLoginTitle() {
        // Collapses any double space left after the placeholder is filled into a single space.
        return ResourceLookup.getStringWithArg(atws.app.R.string.IBKEY_ENABLE_USER_LOGIN_LONG_TITLE,
                "${companyNameLong}").replace("  ", " ");
    }

    @Override
    protected int onNamePlateClick() {
        // Button label resource: log in in streamline mode, continue otherwise.
        return isFirstUser() ? atws.app.R.string.LOG_IN : atws.app.R.string.CONTINUE;
    }

    IbKeyEnableUserController(Bundle savedInstanceState, IbKeyBaseActivity activity, int containerId) {
        super(savedInstanceState, activity, containerId);
        LogUtils.logRecord("IbKeyEnableUserController<>");
        // With a null saved state this adds the first screen; otherwise it picks up the fragments
        // the system has already recreated.
        restoreFragments(savedInstanceState, containerId);
    }

    @Override
    protected IbKeyEnableUserActivationFragment onReadOnlyClicked() {
        IbKeyEnableUserActivationFragment fragment = new IbKeyEnableUserActivationFragment();
        // A null SMS code means the activation screen must ask for the code sent by SMS. The
        // first-user flag chooses the first-user note.
        boolean msgCode = getActivationModel().getSmsActivationCode() == null;
        // The model's first-user flag, not streamline mode, decides whether the PIN guidelines and
        // the first-user note are passed; 0 passes no text for them.
        boolean firstUser = ((EnableUserModel) getModel()).isFirstUser();
        fragment.setArguments(
                IbKeyEnableUserActivationFragment.createArgumentsWithPin(
                        IbKeyEnableUserActivity.isStreamlineMode(getActivity())
                                ? atws.app.R.string.IBKEY_PIN : IbKeyEnableUserActivity.getTitleResId(),
                        msgCode,
                        firstUser,
                        atws.app.R.string.ACTIVATE,
                        firstUser ? atws.app.R.string.IBKEY_PIN_GUIDELINES_CONTENT : 0,
                        firstUser ? atws.app.R.string.IBKEY_ENABLE_USER_NOTE_FIRSTUSER : 0)
        );
        return fragment;
    }

    @Override
    protected boolean isSucceeded(IbKeyPinError prevResult, IbKeyPinError newResult) {
        // Example: previous check failed, new check SUCCEED and no stored SMS code gives false;
        // with a stored code the same inputs give true.
        return newResult == IbKeyPinError.SUCCEED &&
                (prevResult == IbKeyPinError.SUCCEED || getActivationModel().getSmsActivationCode() != null);
    }

    private void showInfoFragment() {
        // The fragment and its arguments are built only once; later calls only rebind the
        // listener, which also serves a fragment restored by tag.
        if (infoFragment == null) {
            infoFragment = new IbKeyEnableUserInfoFragment();
            // Two independent flags pick one of four instruction texts: streamline mode chooses
            // the EARL or SIMPLIFIED set, and the model's first-user flag chooses first or
            // additional user. For example, streamline on with first-user off gives
            // IBKEY_ENABLE_USER_INSTRUCTIONS_ADDITIONALUSER_EARL.
            boolean firstUser = ((EnableUserModel) getModel()).isFirstUser();
            boolean streamline = isFirstUser();
            Bundle bundle = IbKeyEnableUserInfoFragment.createArguments(
                    streamline ? atws.app.R.string.INSTRUCTIONS : IbKeyEnableUserActivity.getTitleResId(),
                    streamline
                            ? (firstUser
                            ? atws.app.R.string.IBKEY_ENABLE_USER_INSTRUCTIONS_FIRSTUSER_EARL
                            : atws.app.R.string.IBKEY_ENABLE_USER_INSTRUCTIONS_ADDITIONALUSER_EARL)
                            : (firstUser
                            ? atws.app.R.string.IBKEY_ENABLE_USER_INSTRUCTIONS_FIRSTUSER_SIMPLIFIED
                            : atws.app.R.string.IBKEY_ENABLE_USER_INSTRUCTIONS_ADDITIONALUSER_SIMPLIFIED)
            );
            infoFragment.setArguments(bundle);
        }
        infoFragment.setListener(this);
    }

    private void showStreamlineFragment() {
        if (streamlineFragment == null) {
            streamlineFragment = new IbKeyEnableUserStreamlineFragment();
        }
        streamlineFragment.setListener(this);
    }

    private void showSecondFactorFragment(KeyEdition secondFactorType, String code, Bitmap image) {
        LogUtils.logRecord("initSecondFactorFragment() secondFactorType=" + secondFactorType + "; secondFactorFragment=" + secondFactorFragment);
        // A new fragment is built when none exists or a type is given; a null type reuses the
        // current fragment with its old arguments.
        if (secondFactorFragment == null || secondFactorType != null) {
            secondFactorFragment = new SecondFactorFragment();
            // The last argument is true only with two or more device tokens; a null list or a
            // single token gives false.
            Bundle bundle = SecondFactorFragment.createArguments(
                    secondFactorType,
                    code,
                    image,
                    authTokens != null && authTokens.size() > 1);
            secondFactorFragment.setArguments(bundle);
        }
        secondFactorFragment.lookupModel(this);
        replaceFragmentWithoutBackStack(secondFactorFragment, "secondFactor");
    }

    private void showPhoneFragment() {
        // Hide the soft keyboard below API 23
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            InputMethodManager imm =
                    (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), 0, null);
        }
        initPhoneFragment();
        replaceFragmentWithoutBackStack(phoneFragment, "phone");
    }

    private void initPhoneFragment() {
        if (phoneFragment == null) {
            phoneFragment = new IbKeyEnableUserPhoneFragment();
        }
        // The numbers are refreshed from the model on every call, also for a reused fragment, so
        // the list follows the model's current second-factor types.
        phoneFragment.setNumbers(((EnableUserModel) getModel()).getSecondFactorTypes());
        phoneFragment.setListener(this);
    }

    private void showAddPhoneFragment() {
        if (addPhoneFragment == null) {
            addPhoneFragment = new IbKeyAddPhoneFragment();
        }
        addPhoneFragment.setSubmitListener(this);
    }

    private void restoreFragments(Bundle savedInstanceState, int containerId) {

        // On recreation each fragment is fetched by the tag it was added or replaced with, and any
        // that is found is rebound to this new controller. These tags must match the ones used in
        // the add and replace calls.
        if (savedInstanceState == null) {
            addInitialFragment(containerId);
        } else {
            FragmentManager manager = getFragmentManager();
            streamlineFragment = (IbKeyEnableUserStreamlineFragment) manager.findFragmentByTag("streamline");
            if (streamlineFragment != null) {
                streamlineFragment.setListener(this);
            }
            infoFragment = (IbKeyEnableUserInfoFragment) manager.findFragmentByTag("info");
            if (infoFragment != null) {
                showInfoFragment();
            }
            selectAuthFragment = (SelectAuthFragment) manager.findFragmentByTag("selectAuth");
            if (selectAuthFragment != null) {
                selectAuthFragment.setListener(this);
            }
            secondFactorFragment = (SecondFactorFragment) manager.findFragmentByTag("secondFactor");
            if (secondFactorFragment != null) {
                secondFactorFragment.lookupModel(this);
            }
            phoneFragment = (IbKeyEnableUserPhoneFragment) manager.findFragmentByTag("phone");
            if (phoneFragment != null) {
                initPhoneFragment();
            }
            addPhoneFragment = (IbKeyAddPhoneFragment) manager.findFragmentByTag("addPhone");
            if (addPhoneFragment != null) {
                showAddPhoneFragment();
            }
            // Unchecked cast read with the key that onSaveInstanceState writes; a missing entry
            // leaves authTokens null.
            authTokens = (ArrayList<AuthToken>) savedInstanceState.getSerializable("atws.auth.second_factor.list");
        }
    }

    private void addInitialFragment(int containerId) {
        // Streamline mode starts on the streamline screen, otherwise on the info screen.
        if (isFirstUser()) {
            addStreamlineFragment(containerId);
        } else {
            addInfoFragment(containerId);
        }
    }

    private boolean isFirstUser() {
        return IbKeyEnableUserActivity.isStreamlineMode(getActivity());
    }

    private void addStreamlineFragment(int containerId) {
        showStreamlineFragment();
        // Added under the tag "streamline", which restoreFragments looks for after recreation.
        getFragmentManager()
                .beginTransaction()
                .add(containerId, streamlineFragment, "streamline")
                .commit();
    }

    private void addInfoFragment(int containerId) {
        showInfoFragment();
        getFragmentManager()
                .beginTransaction()
                .add(containerId, infoFragment, "info")
                .commit();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the key that restoreFragments reads back; a null list is stored as null.
        outState.putSerializable("atws.auth.second_factor.list", authTokens);
    }

    @Override
    public IbKeyFragmentController.BackPressResult handleBackPressed() {
        // Only back presses that the base controller leaves unhandled are handled below.
        IbKeyFragmentController.BackPressResult res = super.handleBackPressed();
        if (!res.handled) {
            // From the add-phone screen, or from the activation screen while no SMS code is
            // stored, back returns to the phone list. Clearing addPhoneFragment makes the next
            // add-phone visit build a new screen.
            if ((addPhoneFragment != null && addPhoneFragment.isAdded())
                    ||
                    (getActivationFragment() != null && getActivationFragment().isAdded()
                            && ((EnableUserModel) getModel()).getSmsActivationCode() == null)) {
                showPhoneFragment();
                addPhoneFragment = null;
                res = IbKeyFragmentController.BackPressResult.HANDLED_AND_NOTBACK;
            } else if (isFirstUser()) {
                if (infoFragment != null && infoFragment.isVisible()) {
                    showStreamlineFragment();
                    replaceFragmentWithoutBackStack(streamlineFragment, "streamline");
                    res = IbKeyFragmentController.BackPressResult.HANDLED_AND_NOTBACK;
                } else if (streamlineFragment == null || !streamlineFragment.isVisible()) {
                    CollapseManager.getInstance().collapseTo(getActivity(), LoginActivity.class);
                    res = IbKeyFragmentController.BackPressResult.HANDLED_AND_NOTBACK;
                }
            }
        }
        return res;
    }

    /**
     * Closed without a choice: the next request builds the dialog anew with the tokens known then.
     */
    @Override
    public void onDismissed() {
        selectAuthFragment = null;
    }

    private void showSelectAuthFragment() {
        // A dialog is built only when none is held, and it keeps the tokens from that moment;
        // onDismissed clears it so the next request rebuilds it.
        if (selectAuthFragment == null) {
            selectAuthFragment = new SelectAuthFragment();
            selectAuthFragment.setArguments(SelectAuthFragment.newArguments(authTokens));
            selectAuthFragment.setListener(this);
        }
        selectAuthFragment.show(getFragmentManager(), "selectAuth");
    }

    @Override
    public void onContinue() {
        if (isFirstUser()) {
            AuthLogic.dismissAuth(false);
            // dismisses the upgrade reminder: it counts from now
            AppPreferences.INSTANCE.setUpgradeReminderTime(System.currentTimeMillis());
        }
        showLoginFragment();
    }

    @Override
    public void onAuthSelected(SelectAuthFragment selectAuthFragment, AuthToken authToken) {
        LogUtils.logRecord("onAuthTokenSelected() authToken=" + authToken);
        selectAuthFragment.dismiss();
        // A false result from showProgress means a progress screen already exists, as the log text
        // says, so this repeated selection is dropped.
        if (showProgress()) {
            // Cleared so that the coming onImageReady builds a new second-factor fragment even if
            // it brings no type.
            secondFactorFragment = null;
            ((EnableUserModel) getModel()).chooseSecondFactor(authToken);
        } else {
            log.logMessage("IbKeyEnableUserController.onAuthTokenSelected() ignored - progressFragment exist. fast clicks?");
        }
    }

    public void onStreamlineDismissed() {
        //Do nothing here
    }

    @Override
    public void onAddPhone() {
        showAddPhoneFragment();
        replaceFragmentWithoutBackStack(addPhoneFragment, "addPhone");
    }

    @Override
    public void onPhoneSubmitted(PhoneNumber phoneNumber) {
        // A number that LogUtils.trimmed reduces to an empty string shows an input error on the
        // add-phone screen, and no SMS is sent.
        if (LogUtils.trimmed(phoneNumber.getNumber()).length() > 0) {
            if (showProgress()) {
                ((EnableUserModel) getModel()).sendSms(phoneNumber);
            } else {
                log.logMessage("IbKeyEnableUserController.onActivationClicked() ignored - progressFragment exist. fast clicks?");
            }
        } else {
            addPhoneFragment.showPhoneError(ResourceLookup.getString(atws.app.R.string.IBKEY_ADD_PHONE_NUMBER));
        }
    }

    @Override
    protected void onLoginOk() {
        log.logValue("loginOK", true);
        // A null or empty list of numbers goes straight to the add-phone screen; otherwise the
        // list of numbers is shown.
        List<PhoneNumber> items = ((EnableUserModel) getModel()).getSecondFactorTypes();
        if (items == null || items.isEmpty()) {
            onAddPhone();
        } else {
            showPhoneFragment();
        }
    }

    @Override
    public void onDevicesLoaded(ArrayList<AuthToken> authTokens) {
        // Closes the progress screen opened before the model request, then offers the device
        // choice.
        dismissProgress();
        this.authTokens = authTokens;
        showSelectAuthFragment();
    }

    @Override
    public void onImageReady(KeyEdition secondFactorType, String code, Bitmap image) {
        LogUtils.logRecord("IbKeyEnableUserController.loginSecondFactor() secondFactorType=" + secondFactorType);
        dismissProgress();
        showSecondFactorFragment(secondFactorType, code, image);
    }

    @Override
    public void onChangeDevice() {
        showSelectAuthFragment();
    }

    @Override
    public void onSubmit(KeyEdition secondFactorType, String secondFactorCode) {
        // The code is checked locally first, and the result, success included, is always passed to
        // the fragment.
        IbKeyPinError error = ((EnableUserModel) getModel()).getSettings().validateCode(secondFactorCode);
        secondFactorFragment.showValidationError(error);
        if (error == IbKeyPinError.SUCCEED) {
            // An SMS code is not sent here: it is stored in the model, so the activation screen
            // opens without asking for a code. Other types are sent to the model behind a progress
            // screen.
            if (secondFactorType == KeyEdition.SMS) {
                ((EnableUserModel) getModel()).setSmsActivationCode(secondFactorCode);
                showActivationFragment();
            } else {
                if (showProgress()) {
                    ((EnableUserModel) getModel()).sendSecondFactor(secondFactorType, secondFactorCode);
                } else {
                    log.logMessage("IbKeyEnableUserController.onSubmitClicked() ignored - progressFragment exist. fast clicks?");
                }
            }
        }
    }

    @Override
    public void onResult(EnableUserModel.SmsResult model) {
        // A null result is ignored and the progress screen stays open.
        if (model != null) {
            dismissProgress();
            // A result that holds a value is an error; an empty result means the SMS was sent.
            if (model.hasValue()) {
                onErrorSelected(model.getValue());
            } else {
                showSendPhoneSuccess(model.isValidPhone(), model.getFormattedNumber());
            }
        }
    }

    private void showSendPhoneSuccess(boolean validPhone, String formattedNumber) {
        log.logValue("sendPhoneOK", true);
        // Clearing the code makes the activation screen ask for the code sent by SMS, and makes
        // back from it return to the phone list.
        getActivationModel().setSmsActivationCode(null);
        showActivationFragment();
        Snackbar bar = Snackbar.make(getActivity().findViewById(getContainerId()),
                ResourceLookup.getFormattedString(atws.app.R.string.IBKEY_ENABLE_USER_TARGET_PHONE, formattedNumber),
                Snackbar.LENGTH_LONG);
        // For a number not marked valid, the snackbar offers an Edit action that returns to the
        // phone list.
        if (!validPhone) {
            bar.setAction(atws.app.R.string.EDIT, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPhoneFragment();
                    addPhoneFragment = null;
                }
            });
        }
        bar.show();
    }

    private void onErrorSelected(IbKeyErrorInfo error) {
        log.logRecord("sendPhoneFailed - " + error);
        handleError(error, 6,
                ResourceLookup.getString(atws.app.R.string.IBKEY_ENABLE_USER_SELECT_PHONE_FAILED),
                atws.app.R.string.DONE, 0);
    }

    @Override
    public void onActivationResult(BaseIbKeyModel.ActionResult result) {
        // Same pattern as onResult: null is ignored, a held value is the error, and an empty
        // result means activation passed.
        if (result != null) {
            dismissProgress();
            if (result.hasValue()) {
                showActivationFailed(result.getValue());
            } else {
                showActivationSucceeded();
            }
        }
    }

    private void showActivationSucceeded() {
        log.logValue("activationOK", true);
        // Clears the same uuid-changed flag that UuidChangedRecoveryController clears when its
        // recovery is done.
        AppPreferences.instance.setUuidChanged(false);
        boolean streamlineFirstUserMode = IbKeyEnableUserActivity.isStreamlineMode(getActivity());
        // Streamline mode shows the key-app success title, header and note; otherwise the
        // enable-user title and content are shown with no note.
        showAlert(4,
                streamlineFirstUserMode
                        ? atws.app.R.string.SPACE
                        : 0,
                streamlineFirstUserMode,
                streamlineFirstUserMode
                        ? (ResourceLookup.getStringWithArg(atws.app.R.string.IBKEY_SUCCESSFULLY_ACTIVATED,
                        "${keyApp}"))
                        : (ResourceLookup.getString(atws.app.R.string.IBKEY_ENABLE_USER_ACTIVATION_SUCCEEDED_TITLE)),
                streamlineFirstUserMode
                        ? ResourceLookup.getString(atws.app.R.string.IBKEY_SUCCESS_HEADER)
                        : ResourceLookup.getStringWithArg(atws.app.R.string.IBKEY_ENABLE_USER_ACTIVATION_SUCCEEDED_CONTENT_2,
                        "${companyName}"),
                streamlineFirstUserMode ?
                        ResourceLookup.getStringWithArg(atws.app.R.string.IBKEY_SUCCESS_NOTE, "${keyApp}")
                        : null,
                IbKeyAlertFragment.getSuccessIcon(),
                atws.app.R.string.DONE, 0
        );
    }

    private void showActivationFailed(IbKeyErrorInfo error) {
        log.logRecord("activationFailed - " + error);
        String title = ResourceLookup.getString(atws.app.R.string.IBKEY_ENABLE_USER_ACTIVATION_FAILED_TITLE);
        // With no stored code the failure goes through handleError; with a stored code a plain
        // alert shows the error's message.
        boolean secondFactorError = getActivationModel().getSmsActivationCode() == null;
        if (secondFactorError) {
            handleError(error, 5, title, atws.app.R.string.DONE, 0);
        } else {
            showAlert(5, title,
                    error.getMessage(), IbKeyAlertFragment.getErrorIcon(), atws.app.R.string.DONE, 0);
        }
    }

    @Override
    public void onNavigationAction(int id) {
        // Actions 3 to 6 act as a back press on the activity; 4, 5 and 6 are also the first
        // arguments given to showAlert and handleError in this class. Any other id goes to the
        // base controller.
        switch (id) {
            case 3:
            case 4:
            case 5:
            case 6:
                getActivity().onBackPressed();
                break;
            default:
                super.onNavigationAction(id);
                break;
        }
    }

    @Override
    public void onMigrate() {
        // showInfoFragment reuses an existing info fragment, so its arguments stay as they were
        // built the first time.
        showInfoFragment();
        replaceFragmentWithoutBackStack(infoFragment, "info");
    }
}
