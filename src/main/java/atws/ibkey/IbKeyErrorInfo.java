/*
 * Turns an AlvoVik ErrorCode into the localized title, message and dismissible flag to show for
 * it. A static block fills three arrays indexed by ErrorCode ordinal, once, when the class loads.
 * Each constructor call reads the slots for its code and resolves the strings right away. The
 * getters then return the stored text and flag, or pass the code number and description through
 * from the ErrorCode.
 */
package atws.ibkey;

import AlvoVik.ErrorCode;

import atws.shared.AppResources;
import atws.shared.lang.ResourceLookup;

import java.util.Arrays;

/**
 * Resolves the localized title, message and dismissibility for each AlvoVik ErrorCode, using
 * tables indexed by the enum ordinal.
 */
public class IbKeyErrorInfo {
    /**
     * Slots are assigned by constant name when the class loads, so the tables follow whatever
     * order the enum currently has.
     */
    private static final int[] errorTitleIds;
    private static final int[] errorMessageIds;
    private static final boolean[] errorDismissible;

    static {
        // The arrays are sized from values(), so every ordinal has a slot and the constructor's
        // lookups stay in bounds.
        final ErrorCode[] values = ErrorCode.values();
        errorTitleIds = new int[values.length];
        errorMessageIds = new int[values.length];
        errorDismissible = new boolean[values.length];

        // Defaults come first: every code gets the generic ERROR title and is dismissible, and the
        // lines below override only the codes they name. Codes given no message entry keep the int
        // array default of 0 as their message id.
        Arrays.fill(errorTitleIds, AppResources.StringRes.ERROR);
        Arrays.fill(errorDismissible, true);

        // Most codes map to a message resource of matching name. UUID_CHANGED uses a recovery
        // string instead, and the two direct debit codes for an invalid request id and for no
        // existing session reuse the generic error message.
        errorMessageIds[ErrorCode.ERROR.ordinal()] = AppResources.StringRes.IBKEY_ERROR_ERROR;
        errorMessageIds[ErrorCode.SERVER_ERROR.ordinal()] = AppResources.StringRes.IBKEY_ERROR_SERVER_ERROR;
        errorMessageIds[ErrorCode.NO_SERVER_ENVIRONMENT.ordinal()] = AppResources.StringRes.IBKEY_ERROR_NO_SERVER_ENVIRONMENT;
        errorMessageIds[ErrorCode.SERVER_INVALID_VERSION.ordinal()] = AppResources.StringRes.IBKEY_ERROR_SERVER_INVALID_VERSION;
        errorMessageIds[ErrorCode.SRPINIT_LOOP_SAFEGUARD.ordinal()] = AppResources.StringRes.IBKEY_ERROR_SRPINIT_LOOP_SAFEGUARD;
        // Seven codes are set to not dismissible: SRPINIT_LOOP_SAFEGUARD here, then
        // CLIENT_SERVER_M2_MISMATCH, PHONE_DATA_NOT_SET, M1_REJECTED, SE_SMS_NOT_VALIDATED,
        // SECOND_FACTOR_AUTH_FAILED and NO_NETWORK_CONNECTIVITY.
        errorDismissible[ErrorCode.SRPINIT_LOOP_SAFEGUARD.ordinal()] = false;
        errorMessageIds[ErrorCode.CLIENT_SERVER_M2_MISMATCH.ordinal()] = AppResources.StringRes.IBKEY_ERROR_CLIENT_SERVER_M2_MISMATCH;
        errorDismissible[ErrorCode.CLIENT_SERVER_M2_MISMATCH.ordinal()] = false;
        errorMessageIds[ErrorCode.UNKNOWN_SECOND_FACTOR_TYPE.ordinal()] = AppResources.StringRes.IBKEY_ERROR_UNKNOWN_SECOND_FACTOR_TYPE;
        errorMessageIds[ErrorCode.USER_NOT_ALLOWED.ordinal()] = AppResources.StringRes.IBKEY_ERROR_USER_NOT_ALLOWED;
        errorMessageIds[ErrorCode.INVALID_CHALLENGE_RESPONSE.ordinal()] = AppResources.StringRes.IBKEY_ERROR_INVALID_CHALLENGE_RESPONSE;
        errorMessageIds[ErrorCode.INVALID_COUNTRY_CODE.ordinal()] = AppResources.StringRes.IBKEY_ERROR_INVALID_COUNTRY_CODE;
        errorMessageIds[ErrorCode.PHONE_DATA_NOT_SET.ordinal()] = AppResources.StringRes.IBKEY_ERROR_PHONE_DATA_NOT_SET;
        errorDismissible[ErrorCode.PHONE_DATA_NOT_SET.ordinal()] = false;
        errorMessageIds[ErrorCode.MISSING_MODULUS_OR_EXPONENT.ordinal()] = AppResources.StringRes.IBKEY_ERROR_MISSING_MODULUS_OR_EXPONENT;
        errorMessageIds[ErrorCode.ACTIVATION_FAILED.ordinal()] = AppResources.StringRes.IBKEY_ERROR_ACTIVATION_FAILED;
        errorMessageIds[ErrorCode.ACTIVATION_FAILED_OCRA.ordinal()] = AppResources.StringRes.IBKEY_ERROR_ACTIVATION_FAILED_OCRA;
        errorMessageIds[ErrorCode.PIN_CHANGE_FAILED.ordinal()] = AppResources.StringRes.IBKEY_ERROR_PIN_CHANGE_FAILED;
        errorMessageIds[ErrorCode.MAX_LOGINS_REACHED.ordinal()] = AppResources.StringRes.IBKEY_ERROR_MAX_LOGINS_REACHED;
        errorMessageIds[ErrorCode.DC_01_INSUFFCIENT_FUNDS.ordinal()] = AppResources.StringRes.IBKEY_ERROR_DC_01_INSUFFCIENT_FUNDS;
        errorMessageIds[ErrorCode.CV_103_HMAC_FAILED.ordinal()] = AppResources.StringRes.IBKEY_ERROR_CV_103_HMAC_FAILED;
        errorMessageIds[ErrorCode.INIT_RECOVER_DATA_AUTH_LOSS_FALSE.ordinal()] = AppResources.StringRes.IBKEY_ERROR_INIT_RECOVER_DATA_AUTH_LOSS_FALSE;
        errorMessageIds[ErrorCode.FAILED_TO_SAVE_DATA.ordinal()] = AppResources.StringRes.IBKEY_ERROR_FAILED_TO_SAVE_DATA;
        errorMessageIds[ErrorCode.FAILED_TO_READ_DATA.ordinal()] = AppResources.StringRes.IBKEY_ERROR_FAILED_TO_READ_DATA;
        errorMessageIds[ErrorCode.APP_NOT_ACTIVATED.ordinal()] = AppResources.StringRes.IBKEY_ERROR_APP_NOT_ACTIVATED;
        errorMessageIds[ErrorCode.UUID_CHANGED.ordinal()] = AppResources.StringRes.IBKEY_RECOVERY_UUID_CHANGED;
        errorMessageIds[ErrorCode.COULD_NOT_VERIFY_CHALLENGE.ordinal()] = AppResources.StringRes.IBKEY_ERROR_COULD_NOT_VERIFY_CHALLENGE;
        errorMessageIds[ErrorCode.INCOMPLETE_SERVER_RESPONSE.ordinal()] = AppResources.StringRes.IBKEY_ERROR_INCOMPLETE_SERVER_RESPONSE;
        errorMessageIds[ErrorCode.INVALID_SEAMLESS_AUTH_URL.ordinal()] = AppResources.StringRes.IBKEY_ERROR_INVALID_SEAMLESS_AUTH_URL;
        errorMessageIds[ErrorCode.NO_DATA_DELIVERY_MSG_FOUND.ordinal()] = AppResources.StringRes.IBKEY_ERROR_NO_DATA_DELIVERY_MSG_FOUND;
        errorMessageIds[ErrorCode.M1_REJECTED.ordinal()] = AppResources.StringRes.IBKEY_ERROR_M1_REJECTED;
        errorDismissible[ErrorCode.M1_REJECTED.ordinal()] = false;
        errorMessageIds[ErrorCode.DC_99_UNABLE_TO_CREDIT_CHECK.ordinal()] = AppResources.StringRes.IBKEY_ERROR_DC_99_UNABLE_TO_CREDIT_CHECK;
        errorMessageIds[ErrorCode.DC_100_SYSTEM_ERROR.ordinal()] = AppResources.StringRes.IBKEY_ERROR_DC_100_SYSTEM_ERROR;
        errorMessageIds[ErrorCode.DC_101_INVALID_IB_KEY.ordinal()] = AppResources.StringRes.IBKEY_ERROR_DC_101_INVALID_IB_KEY;
        errorMessageIds[ErrorCode.DC_102_INVALID_PRN.ordinal()] = AppResources.StringRes.IBKEY_ERROR_DC_102_INVALID_PRN;
        errorMessageIds[ErrorCode.DC_103_INVALID_HMAC.ordinal()] = AppResources.StringRes.IBKEY_ERROR_DC_103_INVALID_HMAC;
        errorMessageIds[ErrorCode.SE_WEB_SERVER_ERROR.ordinal()] = AppResources.StringRes.IBKEY_ERROR_SE_WEB_SERVER_ERROR;
        errorMessageIds[ErrorCode.CV_100_SERVER_EXCEPTION.ordinal()] = AppResources.StringRes.IBKEY_ERROR_CV_100_SERVER_EXCEPTION;
        errorMessageIds[ErrorCode.CV_101_INVALID_IB_KEY.ordinal()] = AppResources.StringRes.IBKEY_ERROR_CV_101_INVALID_IB_KEY;
        errorMessageIds[ErrorCode.SEAMLESS_FROM_TWS_INCOMPLETE.ordinal()] = AppResources.StringRes.IBKEY_ERROR_SEAMLESS_FROM_TWS_INCOMPLETE;
        errorMessageIds[ErrorCode.SEAMLESS_FROM_TWS_NO_VERIFIER.ordinal()] = AppResources.StringRes.IBKEY_ERROR_SEAMLESS_FROM_TWS_NO_VERIFIER;
        errorMessageIds[ErrorCode.SEAMLESS_FROM_TWS_INVALID_CALLBACK.ordinal()] = AppResources.StringRes.IBKEY_ERROR_SEAMLESS_FROM_TWS_INVALID_CALLBACK;
        errorMessageIds[ErrorCode.NO_INPUT_PIN.ordinal()] = AppResources.StringRes.IBKEY_ERROR_NO_INPUT_PIN;
        errorMessageIds[ErrorCode.SE_UNKNOWN_USER.ordinal()] = AppResources.StringRes.IBKEY_ERROR_SE_UNKNOWN_USER;
        errorMessageIds[ErrorCode.SE_SMS_NOT_VALIDATED.ordinal()] = AppResources.StringRes.IBKEY_ERROR_SE_SMS_NOT_VALIDATED;
        errorDismissible[ErrorCode.SE_SMS_NOT_VALIDATED.ordinal()] = false;
        errorMessageIds[ErrorCode.APP_NOT_ACTIVE.ordinal()] = AppResources.StringRes.IBKEY_ERROR_APP_NOT_ACTIVE;
        errorMessageIds[ErrorCode.SE_USER_LOCKED_OUT.ordinal()] = AppResources.StringRes.IBKEY_ERROR_SE_USER_LOCKED_OUT;
        errorMessageIds[ErrorCode.APP_ALREADY_ACTIVE.ordinal()] = AppResources.StringRes.IBKEY_ERROR_APP_ALREADY_ACTIVE;
        errorMessageIds[ErrorCode.SECOND_FACTOR_AUTH_FAILED.ordinal()] = AppResources.StringRes.IBKEY_ERROR_SECOND_FACTOR_AUTH_FAILED;
        errorDismissible[ErrorCode.SECOND_FACTOR_AUTH_FAILED.ordinal()] = false;
        errorMessageIds[ErrorCode.SEAMLESS_AUTH_EXPIRED.ordinal()] = AppResources.StringRes.IBKEY_ERROR_SEAMLESS_AUTH_EXPIRED;
        errorMessageIds[ErrorCode.NO_NETWORK_CONNECTIVITY.ordinal()] = AppResources.StringRes.IBKEY_ERROR_NO_NETWORK_CONNECTIVITY;
        errorDismissible[ErrorCode.NO_NETWORK_CONNECTIVITY.ordinal()] = false;
        errorMessageIds[ErrorCode.INVALID_USER_TOKEN.ordinal()] = AppResources.StringRes.IBKEY_ERROR_INVALID_USER_TOKEN;
        // CONNECTION_TIMED_OUT is the only code with its own title; all others keep the ERROR
        // title.
        errorTitleIds[ErrorCode.CONNECTION_TIMED_OUT.ordinal()] = AppResources.StringRes.IBKEY_ERROR_CONNECTION_TIMED_OUT_TITLE;
        errorMessageIds[ErrorCode.CONNECTION_TIMED_OUT.ordinal()] = AppResources.StringRes.IBKEY_ERROR_CONNECTION_TIMED_OUT;
        errorMessageIds[ErrorCode.HTTP_CONNECTION_FAILED.ordinal()] = AppResources.StringRes.IBKEY_ERROR_HTTP_CONNECTION_FAILED;
        errorMessageIds[ErrorCode.INVALID_JSON_RESPONSE.ordinal()] = AppResources.StringRes.IBKEY_ERROR_INVALID_JSON_RESPONSE;
        errorMessageIds[ErrorCode.DIRECT_DEBIT_REQUEST_EXPIRED.ordinal()] = AppResources.StringRes.IBKEY_ERROR_DD_REQUEST_EXPIRED;
        errorMessageIds[ErrorCode.DIRECT_DEBIT_INVALID_REQUEST_ID.ordinal()] = AppResources.StringRes.IBKEY_ERROR_ERROR;
        errorMessageIds[ErrorCode.DIRECT_DEBIT_NO_EXISTING_SESSION.ordinal()] = AppResources.StringRes.IBKEY_ERROR_ERROR;

    }

    /**
     * Title, message and dismissible are fixed in the constructor. Only the code and description
     * are read from the ErrorCode on each call.
     */
    private final ErrorCode errorCode;
    private final String title;
    private final String message;
    private final boolean dismissible;

    public int getCode() {
        // The numeric code comes from the ErrorCode, not from these tables.
        return errorCode.getCode();
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getDescription() {
        return errorCode.getDescription();
    }

    public boolean isDismissible() {
        return dismissible;
    }

    public ErrorCode getError() {
        return errorCode;
    }

    /**
     * A null error fails with a NullPointerException at the first ordinal lookup.
     */
    public IbKeyErrorInfo(final ErrorCode error) {
        errorCode = error;
        title = ResourceLookup.getString(errorTitleIds[errorCode.ordinal()]);
        // The message id is passed to ResourceLookup.getStringFormatted along with the three
        // placeholder names ${mobileTws}, ${keyApp} and ${supportContacts}.
        message = ResourceLookup.getStringFormatted(errorMessageIds[errorCode.ordinal()],
                new String[]{"${mobileTws}", "${keyApp}", "${supportContacts}"});
        dismissible = errorDismissible[errorCode.ordinal()];
    }

    @Override
    public String toString() {
        // Joins the name, numeric code and description. For example, a code whose getCode()
        // returns 12 gives NAME(12) - description.
        return errorCode.name() + "(" + errorCode.getCode() + ") - " + errorCode.getDescription();
    }
}
