package atws.shared.raltara;

import atws.shared.app.ReadOnlyAccessController;

/**
 * Read-only (permanent token) access used by the push (RaltaRa) service.
 */
public class RaltaRaManager extends ReadOnlyAccessController {

    @Override
    protected String getLogTag() {
        return "RaltaRa PST: ";
    }

    @Override
    public void onAuthFailed() {
        super.onAuthFailed();
    }
}
