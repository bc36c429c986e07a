/*
 * Screen for card pre-authorisation whose content is driven by a CardPreAuthController built in
 * the base activity's controller hook.
 */
package atws.activity.ibkey.debitcard;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import atws.activity.ibkey.IbKeyBaseActivity;
import atws.activity.ibkey.IbKeyFragmentController;

public class IbKeyCardPreAuthActivity extends IbKeyBaseActivity {
    @Override
    protected IbKeyFragmentController createController(Bundle savedInstanceState, IbKeyBaseActivity activity,
                                                      int containerId) {
        return createPreAuthController(savedInstanceState, activity, containerId);
    }

    /**
     * A subclass can override this to supply another CardPreAuthController while createController
     * stays unchanged.
     */
    protected CardPreAuthController createPreAuthController(Bundle savedInstanceState, IbKeyBaseActivity activity,
                                                            int containerId) {
        return new CardPreAuthController(savedInstanceState, activity, containerId);
    }

    public static void launch(Context context) {
        context.startActivity(new Intent(context, IbKeyCardPreAuthActivity.class));
    }
}
