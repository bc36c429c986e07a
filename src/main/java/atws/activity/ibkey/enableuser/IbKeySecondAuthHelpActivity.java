/*
 * Shows a single help fragment in help mode, using a controller that has no model and registers no
 * listeners.
 */
package atws.activity.ibkey.enableuser;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import atws.activity.ibkey.FragmentHostController;
import atws.activity.ibkey.IbKeyBaseActivity;
import atws.activity.ibkey.IbKeyFragmentController;
import atws.ibkey.model.BaseIbKeyModel;

public class IbKeySecondAuthHelpActivity extends IbKeyBaseActivity {

    /**
     * Registered id that the controller returns from getValue.
     */
    private static final String HELP_TAG = BaseIbKeyModel.registerId("SAHLP");

    @Override
    protected IbKeyFragmentController createFragmentController(final Bundle state, final IbKeyBaseActivity activity, final int containerId) {
        return createController(state, activity, containerId);
    }

    @Override
    protected boolean isHelpMode() {
        return true;
    }

    protected FragmentHostController<BaseIbKeyModel, IbKeySecondAuthHelpFragment> createController(final Bundle bundle, final IbKeyBaseActivity activity, final int containerId) {
        // The controller's onStartMigrateClicked supplies a fresh help fragment. Because
        // createModel returns null, registerListener and unregisterListener are left empty, as
        // there is no model to attach to.
        return new FragmentHostController<BaseIbKeyModel, IbKeySecondAuthHelpFragment>(bundle, activity, containerId) {
            @Override
            protected Fragment onStartMigrateClicked() {
                return createFragment();
            }

            protected IbKeySecondAuthHelpFragment createFragment() {
                return new IbKeySecondAuthHelpFragment();
            }

            @Override
            protected String getValue() {
                return HELP_TAG;
            }

            @Override
            protected BaseIbKeyModel createModel() {
                return null;
            }

            @Override
            protected void registerListener() {

            }

            @Override
            protected void unregisterListener() {

            }
        };
    }
}
