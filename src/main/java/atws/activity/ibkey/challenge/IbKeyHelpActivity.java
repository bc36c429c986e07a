/*
 * Opens the IB Key help screen. It is reached from onStartMigrateClicked in the challenge
 * controller. The activity's controller is an anonymous FragmentHostController that only
 * instantiates IbKeyHelpFragment under a registered tag. It has no model, since hasValue returns
 * null, and its callback hooks are empty, so the screen shows static content.
 */
package atws.activity.ibkey.challenge;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import atws.activity.ibkey.FragmentHostController;
import atws.activity.ibkey.IbKeyBaseActivity;
import atws.activity.ibkey.IbKeyFragmentController;
import atws.ibkey.model.BaseIbKeyModel;

/**
 * Shows Help request screen.
 */
public class IbKeyHelpActivity extends IbKeyBaseActivity {

    /**
     * Registered once when the class loads and used as the help fragment's tag.
     */
    private final static String helpTag = BaseIbKeyModel.registerId("HLP");

    @Override
    protected IbKeyFragmentController createController(Bundle bundle, IbKeyBaseActivity a, int containerId) {
        return createHelpController(bundle, a, containerId);
    }

    @Override
    protected boolean isHelpScreen() {
        return true;
    }

    protected FragmentHostController<BaseIbKeyModel, IbKeyHelpFragment> createHelpController(Bundle bundle, IbKeyBaseActivity a, int containerId) {
        // The host needs no model or callbacks; it only creates and tags the help fragment.
        return new FragmentHostController<BaseIbKeyModel, IbKeyHelpFragment>(bundle, a, containerId) {
            @Override
            protected Fragment instantiateFragment() {
                return createFragment();
            }

            protected IbKeyHelpFragment createFragment() {
                return new IbKeyHelpFragment();
            }

            @Override
            protected String getFragmentTag() {
                return helpTag;
            }

            @Override
            protected BaseIbKeyModel hasValue() {
                return null;
            }

            @Override
            protected void registerCallback() {
            }

            @Override
            protected void unregisterCallback() {
            }
        };
    }
}
