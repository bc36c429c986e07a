package atws.ibkey.model.seamless;

import atws.ibkey.model.BaseIbKeyModel;

/**
 * Aggregates callbacks for challenge generation and activation.
 */
public interface ChallengeCallback {

    /** result of passcode generation */
    void onPasscodeChallenge(PasscodeAction.PasscodeResult result);

    /** result of seamless authorization request */
    void onSeamlessChallenge(SeamlessChallengeModel.SeamlessChallengeResult result);

    /**
     * result of {@link SeamlessChallengeModel#finishSeamless(String)} */
    void onActionResult(BaseIbKeyModel.ActionResult result);
}
