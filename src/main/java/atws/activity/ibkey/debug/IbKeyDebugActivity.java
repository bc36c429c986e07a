/*
 * Debug screen activity whose controller comes from createDebugController, so a subclass can
 * supply its own IbKeyDebugController while createController stays the single entry the base
 * activity calls.
 */
package atws.activity.ibkey.debug;

import android.os.Bundle;

import atws.activity.ibkey.IbKeyBaseActivity;
import atws.activity.ibkey.IbKeyFragmentController;

public class IbKeyDebugActivity extends IbKeyBaseActivity {

    @Override
    protected IbKeyFragmentController createController(Bundle savedInstanceState, IbKeyBaseActivity activity, int containerId) {
        return createDebugController(savedInstanceState, activity, containerId);
    }

    protected IbKeyDebugController createDebugController(Bundle savedInstanceState, IbKeyBaseActivity activity, int containerId) {
        return new IbKeyDebugController(savedInstanceState, activity, containerId);
    }
}
