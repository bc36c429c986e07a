/*
 * Model adding nothing to BaseIbKeyModel except a tag prefix from registerId("WLCM").
 */
package atws.ibkey.model;

public class WelcomeModel extends BaseIbKeyModel {

    public static String modelType = registerId("WLCM");

    @Override
    protected String getTagPrefix() {
        return modelType;
    }

    WelcomeModel(IbKeyModelManager modelManager, String uid) {
        super(modelManager, uid);
    }

}
