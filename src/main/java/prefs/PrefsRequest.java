package prefs;

import messages.Message2;

/**
 * Asks the server for the stored preferences of the user; the request carries only its id.
 */
public class PrefsRequest extends Message2 {

    public PrefsRequest() {
        super("PF");
        assignId();
    }
}
