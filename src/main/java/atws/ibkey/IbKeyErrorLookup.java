package atws.ibkey;

/**
 * Checks the IB Key entry fields (user name, password, second factor code, PIN, activation code,
 * challenge, amount) and tells the IbKeyPinError to show, SUCCEED when the value is accepted.
 */
public interface IbKeyErrorLookup {

    IbKeyPinError validateAmount(final int keyCode);

    IbKeyPinError validateUsername(final String key);

    IbKeyPinError validatePassword(final String key);

    IbKeyPinError validateCode(final String key);

    IbKeyPinError validatePin(final String key);

    IbKeyPinError validateActivationCode(final String key);

    IbKeyPinError validateChallenge(final String key);
}
