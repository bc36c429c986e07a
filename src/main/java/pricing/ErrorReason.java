/*
 * Describes a login or connection failure as a numeric code and a translated message, with a
 * reportable flag deciding whether it is surfaced. Shared constants cover the known codes, and
 * fromAuthError maps an AuthSession error code to one of them or to a new reason with code 100.
 */
package pricing;

import app.LogUtils;
import app.i18n.AppStrings;
import com.connection.auth2.AuthSession;
import com.connection.util.StatusCodeWithFlag;

public class ErrorReason extends StatusCodeWithFlag{
    /**
     * Code 90 with an empty, non-reportable message; getFlag is false for this reason and for any
     * other reason carrying code 90.
     */
    public final static ErrorReason silent = new ErrorReason(90, "", false);
    public final static ErrorReason unknownError = new ErrorReason(100, AppStrings.translate(AppStrings.UNKNOWN_ERROR));
    public final static ErrorReason readOnlyLoginFailed = new ErrorReason(200, AppStrings.translate(AppStrings.READ_ONLY_LOGIN_FAILED));
    public final static ErrorReason tstLoginFailed = new ErrorReason(201, AppStrings.translate(AppStrings.TST_LOGIN_FAILED));
    public final static ErrorReason errorCode300 = new ErrorReason(300, AppStrings.translate(AppStrings.EXPRESS_LOGIN_FAILED));
    public final static ErrorReason disconnectedByConcurrent = new ErrorReason(400, AppStrings.translate(AppStrings.DISCONNECTED_BY_CONCURRENT));
    /**
     * This constant and errorCode500Alt share code 500 and differ only in their message, so only
     * the instances tell them apart.
     */
    public final static ErrorReason errorCode500 = new ErrorReason(500, AppStrings.translate(AppStrings.CONNECTION_LOST));
    public final static ErrorReason errorCode500Alt = new ErrorReason(500, AppStrings.translate(AppStrings.UNABLE_TO_ESTABLISH_SECURE_CONNECT));
    public final static ErrorReason errorCode520 = new ErrorReason(520, AppStrings.translate(AppStrings.CERTIFICATE_NOT_YET_VALID_SYSTEM_TIME_POSSIBLY_OFF));
    public final static ErrorReason errorCode530 = new ErrorReason(530, AppStrings.translate(AppStrings.CERTIFICATE_EXPIRED_SYSTEM_TIME_POSSIBLY_OFF));

    /*
     * The secure-connect failures under the names the dispatcher reports them by.
     */
    public final static ErrorReason SECURE_CONNECT_ERROR = errorCode500Alt;
    public final static ErrorReason CERTIFICATE_NOT_YET_VALID = errorCode520;
    public final static ErrorReason CERTIFICATE_EXPIRED = errorCode530;
    private final boolean reportable;
    /**
     * Returned by getDescription; every constructor except the public four-argument one leaves it
     * null.
     */
    private final String message2;

    @Override
    public String getDescription() {
        return message2;
    }

    public ErrorReason(StatusCodeWithFlag code, String message) {
        // A null code gives code 100 and the message alone. Otherwise the code is copied and its
        // message is appended, e.g. a prefix "Login: " followed by the code's message. The result
        // is always reportable.
        this(code == null ? unknownError.getCode() : code.getCode(), message + (code == null ? "" : code.getMessage()),true);
    }

    public ErrorReason(String message) {
        // Code 100 and reportable, the same code as unknownError.
        this(100, message, true);
    }

    private ErrorReason(int code, String message) {
        this(code, message, true);
    }

    protected ErrorReason(int code, String message, boolean reportable) {
        this(code, message, reportable, null);
    }

    public ErrorReason(int code, String message, boolean reportable, String message2) {
        super(code, message);
        this.reportable = reportable;
        this.message2 = message2;
    }

    @Override
    public boolean getFlag() {
        // All three must hold: reportable, a code other than 90, and a non-empty message. A
        // reportable reason with an empty message still gives false.
        return reportable && getCode() != silent.getCode() && !LogUtils.isEmptyText(getMessage());
    }

    public static ErrorReason fromAuthError(AuthSession.ErrorCode errorCode) {
        ErrorReason reason;
        // Switching on a null errorCode throws NullPointerException. Three cases build a new
        // reason with code 100 on each call, and any code without a case is logged and mapped to
        // the shared unknownError.
        switch (errorCode) {
            case DISCONNECTED_BY_CONCURRENT:
                reason = disconnectedByConcurrent;
                break;
            case READ_ONLY_LOGIN_FAILED:
                reason = readOnlyLoginFailed;
                break;
            case TST_LOGIN_FAILED:
                reason = tstLoginFailed;
                break;
            case SILENT:
                reason = silent;
                break;
            case INCORRECT_SECURITY_CODE:
                reason = new ErrorReason(AppStrings.translate(AppStrings.INCORRECT_SECURITY_CODE));
                break;
            case SECURE_CODE_CARD_HAS_EXPIRED:
                reason = new ErrorReason(AppStrings.translate(AppStrings.SECURE_CODE_CARD_HAS_EXPIRED));
                break;
            case INTERNAL_ERROR:
                reason = new ErrorReason(AppStrings.translate(AppStrings.AUTH_ERROR));
                break;
            default:
                LogUtils.logFailure("ErrorReason: unknown error code=" + errorCode);
                reason = unknownError;
        }
        return reason;
    }

}
