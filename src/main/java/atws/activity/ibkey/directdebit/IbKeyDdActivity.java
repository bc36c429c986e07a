/*
 * Activity hosting the direct debit screens under a title bar with its own layout; launch starts
 * it from any Context, and the controller is built by createConfigController, which passes
 * R.id.configure alongside the container id and can be overridden to supply another controller.
 */
package atws.activity.ibkey.directdebit;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import atws.activity.ibkey.IbKeyBaseActivity;
import atws.activity.ibkey.IbKeyFragmentController;
import atws.app.R;

/**
 * The entry point for the DirectDebit module, specifically designated for IBKEY access.
 */
public class IbKeyDdActivity extends IbKeyBaseActivity {

    @Override
    protected IbKeyFragmentController createController(Bundle savedInstanceState, IbKeyBaseActivity activity, int containerId) {
        return createConfigController(savedInstanceState, activity, containerId);
    }

    @Override
    protected boolean usesTitleBar() {
        return true;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.window_title_directdebit;
    }

    /**
     * Uses a plain explicit intent with no extras or flags.
     */
    public static void launch(Context context) {
        Intent intent = new Intent(context, IbKeyDdActivity.class);
        context.startActivity(intent);
    }

    protected IbKeyDdController createConfigController(Bundle savedInstanceState, IbKeyBaseActivity activity, int containerId) {
        return new IbKeyDdController(savedInstanceState, activity, containerId, R.id.configure);
    }
}
