/*
 * Checks user-entered login and activation values and returns an IbKeyPinError code, with SUCCEED
 * when a value passes. Each text check compares the value's length against a minimum that the
 * constructor reads once from app resources. The PIN check also requires a digit and rejects runs
 * of one repeated character. The amount check only requires a positive number.
 */
package atws.ibkey.model;

import android.content.res.Resources;

import atws.ibkey.IbKeyErrorLookup;
import atws.ibkey.IbKeyPinError;
import atws.shared.AppResources;

import java.util.regex.Pattern;

public class CredentialValidator implements IbKeyErrorLookup {
    private final int userNameMinLength;
    private final int passwordMinLength;
    private final int twoFactorMinLength;
    private final int pinMinLength;
    private final int activationCodeMinLength;
    private final int challengeMinLength;

    /**
     * Reads all six minimums when the object is built, so later changes to the resources are not
     * seen by this instance.
     */
    public CredentialValidator(Resources res) {
        userNameMinLength = res.getInteger(AppResources.ColumnDimens.ibkey_userName_minLength);
        passwordMinLength = res.getInteger(AppResources.ColumnDimens.ibkey_password_minLength);
        twoFactorMinLength = res.getInteger(AppResources.ColumnDimens.ibkey_twoFactor_minLength);
        pinMinLength = res.getInteger(AppResources.ColumnDimens.ibkey_pin_minLength);
        activationCodeMinLength = res.getInteger(AppResources.ColumnDimens.ibkey_activationCode_minLength);
        challengeMinLength = res.getInteger(AppResources.ColumnDimens.ibkey_challenge_minLength);
    }

    /**
     * A value passes when its length is at least the configured minimum, so a length equal to the
     * minimum succeeds.
     */
    @Override
    public IbKeyPinError validateUsername(String value) {
        // value must be non-null here and in the other String checks except validateActivationCode; a
        // null throws NullPointerException.
        return (value.length() >= userNameMinLength) ? IbKeyPinError.SUCCEED : IbKeyPinError.ERROR_MIN_LENGTH_ONE;
    }

    @Override
    public IbKeyPinError validatePassword(String value) {
        return (value.length() >= passwordMinLength) ? IbKeyPinError.SUCCEED : IbKeyPinError.ERROR_MIN_LENGTH_SIX;
    }

    @Override
    public IbKeyPinError validateCode(String value) {
        return (value.length() >= twoFactorMinLength) ? IbKeyPinError.SUCCEED : IbKeyPinError.ERROR_MIN_LENGTH_ONE;
    }

    /**
     * Checks run in order and the first failure is returned: length first, then a digit somewhere
     * in the value, then the run check.
     */
    @Override
    public IbKeyPinError validatePin(String value) {
        if (value.length() < pinMinLength) {
            return IbKeyPinError.ERROR_MIN_LENGTH_FOUR;
        } else {
            // Both patterns are compiled on first use and then reused by later calls on this
            // instance.
            if (pinPattern == null) {
                pinPattern = Pattern.compile(".*\\d.*");
            }
            if (!pinPattern.matcher(value).matches()) {
                return IbKeyPinError.ERROR_REQUIRES_NUMBER;
            } else {
                if (consecutivePattern == null) {
                    // Matches a space or a non-whitespace character followed by three more copies
                    // of itself; for example "a1111b" is rejected as consecutive, while "a111b1"
                    // passes.
                    consecutivePattern = Pattern.compile(".*([ \\S])\\1\\1\\1.*");
                }
                return consecutivePattern.matcher(value).matches() ? IbKeyPinError.ERROR_CONSECUTIVE : IbKeyPinError.SUCCEED;
            }
        }
    }

    /**
     * Only this check accepts null, which returns the min-length error instead of throwing.
     */
    @Override
    public IbKeyPinError validateActivationCode(String value) {
        return (value != null && value.length() >= activationCodeMinLength) ? IbKeyPinError.SUCCEED : IbKeyPinError.ERROR_MIN_LENGTH_FOUR;
    }

    @Override
    public IbKeyPinError validateChallenge(String value) {
        return (value.length() >= challengeMinLength) ? IbKeyPinError.SUCCEED : IbKeyPinError.ERROR_MIN_LENGTH_FOUR;
    }

    private Pattern pinPattern;
    private Pattern consecutivePattern;

    /**
     * Zero and negative amounts both fail.
     */
    @Override
    public IbKeyPinError validateAmount(int value) {
        return (value > 0) ? IbKeyPinError.SUCCEED : IbKeyPinError.ERROR_GREATER_THAN_ZERO;
    }

}
