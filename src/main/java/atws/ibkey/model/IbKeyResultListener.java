/*
 * Callback through which an IB Key model reports an action result.
 */
package atws.ibkey.model;

public interface IbKeyResultListener {
    void notifyResult(BaseIbKeyModel.ActionResult result);
}
