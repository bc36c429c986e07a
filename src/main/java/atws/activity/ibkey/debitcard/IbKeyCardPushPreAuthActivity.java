/*
 * Standalone IB Key activity for a pushed debit card pre-authorization. createIntent packs the
 * PRN, merchant, amount text and currency into a bundle stored as an intent extra. When the base
 * activity asks for its controller, createController unpacks that bundle into a
 * PushPreAuthController.
 */
package atws.activity.ibkey.debitcard;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.LogUtils;

import atws.activity.ibkey.IbKeyBaseActivity;
import atws.activity.ibkey.IbKeyFragmentController;

/**
 * IB Key > Debit Card > Push pre-authorization activity.
 */
public class IbKeyCardPushPreAuthActivity extends IbKeyBaseActivity {


    @Override
    protected IbKeyFragmentController initController(Bundle bundle, IbKeyBaseActivity activity, int id) {
        // Delegates to createController, which returns the concrete PushPreAuthController type.
        return createController(bundle, activity, id);
    }

    @Override
    protected boolean isStandalone() {
        return true;
    }

    public static Intent createIntent(Context context, String amountText, String merchant, String currency, String prn) {
        Intent intent = new Intent(context, IbKeyCardPushPreAuthActivity.class);
        Bundle args = PushPreAuthController.createArguments(prn, merchant, amountText, currency);
        // This extra key must match the one read in createController.
        intent.putExtra("atws.activity.ibkey.debitcard.Arguments", args);
        return intent;
    }

    protected PushPreAuthController createController(Bundle bundle, IbKeyBaseActivity activity, int id) {
        LogUtils.logRecord("IbKeyCardPushPreAuthActivity.initController()");
        Bundle args = getIntent().getBundleExtra("atws.activity.ibkey.debitcard.Arguments");
        return new PushPreAuthController(bundle, activity, id, args);
    }

}
