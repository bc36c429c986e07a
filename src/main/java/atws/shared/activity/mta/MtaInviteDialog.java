/*
 * Invite dialog for the Trading Assistant with three choices. Try it sets the shown preference and
 * either triggers the activity's Callback or starts the Trading Assistant activity. Remind later,
 * and cancelling, mark the intro to be shown again. No thanks passes no action.
 */
package atws.shared.activity.mta;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import atws.shared.AppResources;
import atws.shared.activity.callback.Callback;
import atws.shared.app2.ComponentLocator;
import atws.shared.dialog.FeatureIntroDialog;
import atws.shared.lang.ResourceLookup;
import atws.shared.persistent.AppPreferences;
import atws.shared.persistent.FeatureIntro;

public class MtaInviteDialog extends FeatureIntroDialog {
    /**
     * Sets the shown preference first, then uses the activity's Callback when ComponentLocator
     * finds one, otherwise starts the Trading Assistant activity.
     */
    private final Runnable acceptAction = new Runnable() {
        @Override
        public void run() {
            AppPreferences.instance.setMtaShown(true);
            Callback callback = ComponentLocator.getCallback(getActivity());
            if (callback != null) {
                callback.onAction();
            } else {
                getContext().startActivity(new Intent(getContext(), ComponentLocator.getActivityClasses().getTradingAssistantActivity()));
            }
        }
    };

    private final Runnable remindLaterAction = new Runnable() {
        @Override
        public void run() {
            FeatureIntro.MTA.markToBeShown();
        }
    };

    public MtaInviteDialog(Activity act) {
        super(act, 55, false, false, ResourceLookup.getString(AppResources.StringRes.TRADING_ASSISTANT));
        setCancelable(true);
        // Cancelling runs the same action as Remind later, so the intro is marked to be shown
        // again.
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                remindLaterAction.run();
            }
        });
        setMessage(AppResources.StringRes.MOBILE_TRADING_ASSISTANT_INVITE_MSG);
        setPositiveButton(ResourceLookup.getString(AppResources.StringRes.TRY_IT), acceptAction);
        // No action is passed for No thanks, so neither preference nor intro state is touched.
        setNegativeButton(ResourceLookup.getString(AppResources.StringRes.NO_THANKS), null);
        setNeutralButton(ResourceLookup.getString(AppResources.StringRes.REMIND_LATER), remindLaterAction);
    }
}
