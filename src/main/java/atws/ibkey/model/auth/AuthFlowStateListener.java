/*
 * Callbacks that report the outcome of an authentication action and of an activation step.
 */
package atws.ibkey.model.auth;

import atws.ibkey.model.BaseIbKeyModel;

public interface AuthFlowStateListener {
    void onActionResult(BaseIbKeyModel.ActionResult result);
    void onActivationResult(BaseIbKeyModel.ActionResult result);
}
