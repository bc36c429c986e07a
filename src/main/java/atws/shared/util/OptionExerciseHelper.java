/*
 * Helpers for the option-exercise entry point. One shows or hides a view from the trading
 * read-only state and a key string; the other starts the option-exercise activity for a record
 * from the current activity.
 */
package atws.shared.util;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import app.allocation.Account;

import app.LogUtils;

import atws.shared.app2.ComponentLocator;

import pricing.CachedRecord;
import pricing.TradingControl;

public class OptionExerciseHelper {

    public static boolean setVisibleIfEligible(View view, String key) {
        boolean visible = false;
        // A null view changes nothing and reports false.
        if (view != null) {
            boolean readOnly = TradingControl.getInstance().getReadOnlyState().isReadOnly();
            // The view is visible only when the session is read-only and the key is neither empty
            // nor the string "false". For example, a read-only session with key "true" shows the
            // view, while "false" or an empty key hides it.
            visible = readOnly && LogUtils.isNotEmpty(key) && !LogUtils.areEqual(Boolean.FALSE.toString(), key);

            ViewUtils.setVisible(view, visible);
        }
        return visible;
    }

    public static void openOptionExercise(CachedRecord record) {

        if (record == null) {
            LogUtils.logFailure("Record is missing. Cannot open Option Exercise screen.");
            return;
        }

        Activity activity = ComponentLocator.getCurrentActivityInstance();
        if (activity == null) {
            LogUtils.logFailure("Activity is missing. Cannot open Option Exercise screen.");
            return;
        }

        Account account = TradingControl.getInstance().getAccount();
        boolean pending = (account != null) && account.isPending();
        // The screen opens only when logged in and the account is not pending. In every other
        // case this does nothing and logs nothing.
        if (!pending && ComponentLocator.isLoggedIn()) {
            Intent intent = new Intent(activity, ComponentLocator.getNavigator().getOptionExerciseActivity());
            // The record's getConidExchange value is the only extra the new activity receives.
            intent.putExtra("atws.activity.conidExchange", record.getConidExchange());
            activity.startActivity(intent);
        }
    }
}
