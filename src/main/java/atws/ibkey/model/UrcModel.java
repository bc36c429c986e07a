/*
 * Recovery model whose start step calls IbKeyClient.startUuidRecovery; finishing, listener
 * handling and result delivery come from AbstractRecoveryModel.
 */
package atws.ibkey.model;

import AlvoVik.IbKeyClient;
import AlvoVik.SeamlessListener;

public class UrcModel extends AbstractRecoveryModel {

    public static String modelType = registerId("URC");

    @Override
    protected String getTagPrefix() {
        return modelType;
    }


    UrcModel(IbKeyModelManager modelManager, String uid) {
        super(modelManager, uid);
    }

    /**
     * storeValue's userName and securityCode arrive here as devCode and username and reach
     * startUuidRecovery in that same position order.
     */
    @Override
    protected StartRecoveryAction createStartRecoveryAction(String devCode, String username) {
        RecoveryStarter starter = new RecoveryStarter() {
            @Override
            public void startRecovery(IbKeyClient api, String devCode, String username, SeamlessListener listener) {
                api.startUuidRecovery(BaseIbKeyModel.isOnline(), devCode, username, listener);
            }
        };
        return new StartRecoveryAction(getApi(), starter, devCode, username);
    }


}
