/*
 * A fixed set of logout causes with codes 1 to 10, each with a short tag; the private constructor
 * means no other instances exist, so regularLogout is the same instance as regular.
 */
package pricing;

import com.connection.util.StatusCode;

public class LogoutReason extends StatusCode {

    public final static LogoutReason regular = new LogoutReason(1, "regular");
    public final static LogoutReason autoLogout = new LogoutReason(2, "auto_logout");
    public final static LogoutReason authErrorLogout = new LogoutReason(3, "auth_error");
    public final static LogoutReason errorLogout = new LogoutReason(4, "error");
    public final static LogoutReason competitionCancelled = new LogoutReason(5, "competition_cancell");
    public final static LogoutReason messageTimeout = new LogoutReason(6, "message_timeout");
    public final static LogoutReason interrupted = new LogoutReason(7, "interrupted");
    public final static LogoutReason sslSwitch = new LogoutReason(8, "ssl_switch");
    public final static LogoutReason pdfNotAllowed = new LogoutReason(9, "pdf_not_allowed");
    public final static LogoutReason tstStExpired = new LogoutReason(10, "tst_st_expired");
    /**
     * The logout the user asked for.
     */
    public final static LogoutReason regularLogout = regular;

    private LogoutReason(int code, String message) {
        super(code, message);
    }

    @Override
    public String toString() {
        return getMessage();
    }
}
