package atws.ibkey;

/**
 * Looks up IbKeyPinError entries by numeric code or by string key, in several categories such as
 * message, title, status, next step and state.
 */
public interface IbKeyErrorLookup {

    IbKeyPinError getErrorByCode(final int keyCode);

    IbKeyPinError getErrorByKey(final String key);

    IbKeyPinError getCodeMessage(final String key);

    IbKeyPinError getCodeTitle(final String key);

    IbKeyPinError getStatusByName(final String key);

    IbKeyPinError getNextStepByName(final String key);

    IbKeyPinError getStateByName(final String key);
}
