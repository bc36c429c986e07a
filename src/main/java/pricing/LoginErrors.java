package pricing;

import com.connection.util.StatusCodeWithFlag;

/**
 * Login outcomes that end the session.
 */
public final class LoginErrors {
    /**
     * The server refused the login outright.
     */
    public static final StatusCodeWithFlag REJECTED = new StatusCodeWithFlag(610, "login rejected", true);

    private LoginErrors() {
    }
}
