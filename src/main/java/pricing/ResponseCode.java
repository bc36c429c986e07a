/*
 * Maps numeric status codes to ResponseCode objects that carry translated messages. Each
 * constructor call records itself in a shared table keyed by code, and the first instance for a
 * code is the one kept. As a result, the static constants fill the table when the class loads, and
 * later instances with the same code, such as those from withMessage, do not replace them.
 * fromCode reads that table, and getMessage builds a formatted text for code 15.
 */
package pricing;

import app.LogUtils;
import com.connection.util.StatusCodeWithFlag;
import app.i18n.AppStrings;

import java.util.Hashtable;

public class ResponseCode extends ErrorReason {
    /**
     * The table must be declared before the constants. Static initializers run in textual order,
     * so the constructors would otherwise find it null.
     */
    private static final Hashtable<Integer, ResponseCode> BY_CODE = new Hashtable<Integer, ResponseCode>();
    public static final ResponseCode CODE_100 = new ResponseCode(100, AppStrings.translate(AppStrings.NSE_USER_REQUIRES_SSL), true);
    public static final ResponseCode CODE_101 = new ResponseCode(101, "", false);
    public static final ResponseCode CODE_1 = new ResponseCode(1, AppStrings.translate(AppStrings.INVALID_USR_OR_PWD), true);
    private static final ResponseCode CODE_14 = new ResponseCode(14, AppStrings.translate(AppStrings.PROD_PAPER_INVALID_CHOICE), true);
    private static final ResponseCode LINK_CODE = new ResponseCode(15, AppStrings.translate(AppStrings.NO_PAPER_MAPPING), true);
    private static final ResponseCode CODE_16 = new ResponseCode(16, AppStrings.translate(AppStrings.MULTIPLE_PAPER_ERROR), true);
    private static final ResponseCode CODE_17 = new ResponseCode(17, AppStrings.translate(AppStrings.PAPER_TRADING_NOT_ALLOWED), true);
    private static final ResponseCode CODE_18 = new ResponseCode(18, AppStrings.translate(AppStrings.PAPER_TRADING_NOT_ALLOWED), true);
    private static final ResponseCode CODE_19 = new ResponseCode(19, AppStrings.translate(AppStrings.PAPER_TRADING_NOT_ALLOWED), true);
    private static final ResponseCode CODE_20 = new ResponseCode(20, AppStrings.translate(AppStrings.PROD_INVALID_FOR_PREVIEW), true);
    private static final ResponseCode CODE_22 = new ResponseCode(22, AppStrings.translate(AppStrings.UNCONFIRMED_EMAIL), true);

    protected ResponseCode(int code, String message, boolean flag) {
        this(code, message, flag, null);
    }

    protected ResponseCode(int code, String message, boolean flag, String token) {
        super(code, message, flag, token);
        // The first instance registered for a code wins, and any later instance with the same code
        // is not stored.
        if (!BY_CODE.containsKey(code)) {
            BY_CODE.put(code, this);
        }
    }

    public static ResponseCode fromCode(Integer code) {
        ResponseCode result = null;
        // A null code or an unregistered code gives null.
        if(code != null && BY_CODE.containsKey(code)) {
            result  = BY_CODE.get(code);
        }
        return result;
    }

    @Override public String getMessage() {

        String replacement;
        // For code 15, a non-empty description is wrapped in anchor markup and paired with an HTML
        // line break. Otherwise a newline and empty markup are passed to the translated template.
        if(getCode() == LINK_CODE.getCode()) {
            String br = "\n", address = "", endLink = "";
            String url = getDescription();
            if(LogUtils.isNotEmpty((CharSequence) url)) {
                br = "<br/>";
                address = "<a href=\"" + url + "\">";
                endLink = "</a>";
            }
            replacement = AppStrings.translateFormatted(AppStrings.NO_PAPER_MAPPING, new Object[]{br, address, endLink});
        } else {
            replacement = super.getMessage();
        }
        return replacement;
    }

    public static boolean isRejection(StatusCodeWithFlag reason) {
        boolean rejection = false;
        if(reason != null) {
            int code = reason.getCode();
            // Only codes 14 and 20 count as rejections, and a null reason is not one.
            if(code == CODE_14.getCode() || code == CODE_20.getCode()) {
                rejection = true;
            }
        }
        return rejection;
    }

    public static ResponseCode withMessage(ResponseCode current, String replaceText) {
        // The copy takes the code, the current message and the flag, and gets the text as its
        // fourth constructor argument. Since the code is already registered, fromCode still
        // returns the original instance.
        return new ResponseCode(current.getCode(), current.getMessage(), current.getFlag(), replaceText);
    }
}
