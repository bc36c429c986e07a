/*
 * Reset-code variant of the recovery flow: it gives AbstractRecoveryModel a StartRecoveryAction
 * whose starter calls api.startRecovery with the current online state.
 */
package atws.ibkey.model;

import AlvoVik.IbKeyClient;
import AlvoVik.SeamlessListener;

public class ResetCodeModel extends AbstractRecoveryModel {

    static public String key = registerId("RC");

    @Override
    protected String getTagPrefix() {
        return key;
    }

    ResetCodeModel(IbKeyModelManager manager, String token) {
        super(manager, token);
    }

    @Override
    protected StartRecoveryAction createStartRecoveryAction(final String sessionId, final String username) {
        AbstractRecoveryModel.RecoveryStarter recoveryStarter = new AbstractRecoveryModel.RecoveryStarter() {
            @Override
            public void startRecovery(IbKeyClient api, String sessionId, String username, SeamlessListener notify) {
                // isOnline() is read when recovery starts, not when the action is built.
                api.startRecovery(BaseIbKeyModel.isOnline(), sessionId, username, notify);
            }
        };
        return new AbstractRecoveryModel.StartRecoveryAction(getApi(), recoveryStarter, sessionId, username);
    }
}
