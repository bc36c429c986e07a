/*
 * A host activity for the debug error list. Before the base initialization runs, it replaces the
 * "${keyApp}" token in its title. It supplies an IbKeyErrorsController as the fragment controller
 * for its container.
 */
package atws.activity.debug.ibkey;

import android.os.Bundle;

import app.i18n.AppStrings;

import atws.activity.ibkey.IbKeyBaseActivity;
import atws.activity.ibkey.IbKeyFragmentController;

public class IbKeyErrorsActivity extends IbKeyBaseActivity {

    @Override
    protected IbKeyFragmentController createController(Bundle bundle, IbKeyBaseActivity activity, int containerId) {
        // Goes through the protected buildController, so a subclass can return another controller
        // by overriding that one method.
        return buildController(bundle, activity, containerId);
    }

    @Override
    protected void initActivity(Bundle bundle) {
        setTitle(AppStrings.replaceTokens(getTitle().toString(), new String[]{"${keyApp}"}));
        super.initActivity(bundle);
    }

    protected IbKeyErrorsController buildController(Bundle bundle, IbKeyBaseActivity activity, int containerId) {
        return new IbKeyErrorsController(bundle, activity, containerId);
    }

}
