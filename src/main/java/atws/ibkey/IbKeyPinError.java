/*
 * Lists the PIN validation outcomes, each holding its user-facing message, looked up from string
 * resources once when the enum class is initialized; SUCCEED holds null.
 */
package atws.ibkey;

import atws.shared.AppResources.StringRes;
import atws.shared.lang.ResourceLookup;

/**
 * Set of possible PIN errors
 */
public enum IbKeyPinError {
    SUCCEED(null),
    ERROR_MIN_LENGTH_ONE(ResourceLookup.getString(StringRes.IBKEY_VALIDATION_ERROR_MIN_LENGTH_1)),
    ERROR_MIN_LENGTH_FOUR(ResourceLookup.getString(StringRes.IBKEY_VALIDATION_ERROR_MIN_LENGTH_4)),
    ERROR_MIN_LENGTH_SIX(ResourceLookup.getString(StringRes.IBKEY_VALIDATION_ERROR_MIN_LENGTH_6)),
    ERROR_REQUIRES_NUMBER(ResourceLookup.getString(StringRes.IBKEY_VALIDATION_ERROR_REQUIRE_NUMBER)),
    ERROR_CONSECUTIVE(ResourceLookup.getString(StringRes.IBKEY_VALIDATION_ERROR_CONSECUTIVE)),
    ERROR_PIN_MATCH(ResourceLookup.getString(StringRes.IBKEY_VALIDATION_ERROR_MATCH)),
    ERROR_PIN_SHOULD_NOT_MATCH(ResourceLookup.getString(StringRes.IBKEY_VALIDATION_PIN_SHOULD_NOT_MATCH)),
    ERROR_GREATER_THAN_ZERO(ResourceLookup.getString(StringRes.IBKEY_VALIDATION_ERROR_GREATER_THAN_ZERO));

    /**
     * Set once per constant during class initialization, so the text is not looked up again
     * afterwards.
     */
    private String m_message;

    /**
     * Null only for SUCCEED, so a null message marks a passing PIN.
     */
    public String getMessage() {
        return m_message;
    }

    private IbKeyPinError(String message) {
        m_message = message;
    }
}
