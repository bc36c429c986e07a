package atws.ibkey.model.auth;

import atws.ibkey.model.BaseIbKeyModel;

/**
 * Lets an auth flow register and unregister callbacks for action results.
 */
public interface AuthFlowStateListener {
    void addListener(BaseIbKeyModel.ActionResult listener);
    void removeListener(BaseIbKeyModel.ActionResult listener);
}
