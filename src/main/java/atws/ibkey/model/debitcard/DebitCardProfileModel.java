/*
 * A debit card model with no card cache. It uses the base flow unchanged and adds only a tag
 * prefix registered from "CP".
 */
package atws.ibkey.model.debitcard;

import atws.ibkey.model.IbKeyModelManager;

public class DebitCardProfileModel extends DebitCardModel {

    public static final String TAG = registerId("CP");

    protected String getTagPrefix() {
        return TAG;
    }

    public DebitCardProfileModel(IbKeyModelManager manager, String activeChallenge) {
        super(manager, activeChallenge);
    }

}
