package atws.ibkey.model.callback;

import atws.ibkey.model.BaseIbKeyModel;

/**
 * Callback interface that signals completion of an api call wrapped in a {@link
 * atws.ibkey.model.BaseIbKeyModel.IbKeyAction}.
 */
public interface ResultCallback {
    /**
     * Called once the wrapped action has finished, with its success or error result.
     */
    void onActionResult(BaseIbKeyModel.ActionResult result);
}
