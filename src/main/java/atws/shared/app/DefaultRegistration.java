package atws.shared.app;

import app.CallbackHolder;

/**
 * Implements default initialization of the CallbackHolder.
 *
 */
public class DefaultRegistration extends CallbackHolder {

    /**
     * Installs a callback that keeps every default of CallbackHolder.Callback.
     */
    public static void register() {
        setCallback(new CallbackHolder.Callback() { });
    }

}
