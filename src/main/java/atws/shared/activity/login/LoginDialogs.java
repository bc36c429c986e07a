/*
 * Builds the dialogs for the express-login and read-only access flow. The two "not active" dialogs
 * differ only in title and message text. Their buttons depend on whether the app host has an SSO
 * base URL: if it does, the positive button runs the shared static restartAction and a Cancel
 * button is added; if not, a lone OK button is shown. The "active" dialog offers to activate,
 * asking the app state for read-only access with the caller's callback. A progress dialog and an
 * error dialog built from the current PST error complete the set.
 */
package atws.shared.activity.login;

import android.app.Activity;
import android.app.ProgressDialog;

import app.LogUtils;

import app.i18n.AppStrings;

import atws.shared.AppResources;
import atws.shared.app2.ComponentLocator;
import atws.shared.dialog.BackgroundActivityDialog;
import atws.shared.dialog.DetailedErrorDialog;
import atws.shared.dialog.FeatureIntroDialog;
import atws.shared.lang.ResourceLookup;
import atws.shared.ui.SafeProgressDialog;
import atws.shared.util.ViewUtils;

import sso.SsoAction;

public class LoginDialogs {


    public static BackgroundActivityDialog createLoginDialog(Activity ctx) {

        // Passes a null title, unlike createLoginDialogAlt; the translated body goes to
        // translateAndReplace together with the "${mobileTws}" token.
        BackgroundActivityDialog dialog = new BackgroundActivityDialog(ctx, 47, false, false, null);
        dialog.setMessage(AppStrings.translateAndReplace(AppStrings.translate(AppStrings.EXPRESS_LOGIN_BODY_NOT_ACTIVE_AD), new String[]{"${mobileTws}"}));

        if (LogUtils.isNotEmpty(ComponentLocator.getAppHost().getSsoBaseUrl())) {
            dialog.setPositiveButton(AppStrings.translate(AppStrings.LAUNCH_ACCOUNT_MANAGEMENT), restartAction);
            dialog.setNegativeButton(ResourceLookup.getString(AppResources.StringRes.CANCEL), null);
        } else {
            dialog.setPositiveButton(ResourceLookup.getString(AppResources.StringRes.OK), null);
        }

        // The cast picks which setOnDismissListener overload receives the null.
        dialog.setOnDismissListener((android.content.DialogInterface.OnDismissListener) null);
        return dialog;
    }

    /**
     * Same as createLoginDialog but with a title and the non-"_AD" body text.
     */
    public static BackgroundActivityDialog createLoginDialogAlt(Activity ctx) {

        BackgroundActivityDialog dialog = new BackgroundActivityDialog(
                ctx,
                42,
                false,
                false,
                AppStrings.translate(AppStrings.EXPRESS_LOGIN_TITLE_NOT_ACTIVE));
        dialog.setMessage(AppStrings.translateAndReplace(AppStrings.translate(AppStrings.EXPRESS_LOGIN_BODY_NOT_ACTIVE), new String[]{"${mobileTws}"}));

        if (LogUtils.isNotEmpty(ComponentLocator.getAppHost().getSsoBaseUrl())) {
            dialog.setPositiveButton(AppStrings.translate(AppStrings.LAUNCH_ACCOUNT_MANAGEMENT), restartAction);
            dialog.setNegativeButton(ResourceLookup.getString(AppResources.StringRes.CANCEL), null);
        } else {
            dialog.setPositiveButton(ResourceLookup.getString(AppResources.StringRes.OK), null);
        }

        dialog.setOnDismissListener((android.content.DialogInterface.OnDismissListener) null);
        return dialog;
    }

    public static BackgroundActivityDialog createRunnableDialog(Activity ctx, final Runnable onActivate) {

        // Built as a FeatureIntroDialog and returned as its base type; this dialog never depends
        // on the SSO URL.
        BackgroundActivityDialog dialog = new FeatureIntroDialog(
                ctx, 
                41, 
                false, 
                false, 
                AppStrings.translate(AppStrings.EXPRESS_LOGIN_TITLE_ACTIVE));
        dialog.setMessage(AppStrings.translateAndReplace(AppStrings.translate(AppStrings.EXPRESS_LOGIN_BODY_ACTIVE), new String[]{"${mobileTws}"}));
        // This local shadows the static restartAction: here the positive button hands onActivate
        // to requestReadOnlyAccess instead of opening a URL.
        final Runnable restartAction = new Runnable() {
            @Override
            public void run() {
                ComponentLocator.getAppHost().getAppState().requestReadOnlyAccess(onActivate);
            }
        };
        dialog.setPositiveButton(AppStrings.translate(AppStrings.ACTIVATE), restartAction);
        dialog.setNegativeButton(AppStrings.translate(AppStrings.NO_THANKS), null);
        
        dialog.setOnDismissListener((android.content.DialogInterface.OnDismissListener) null);
        return dialog;
    }

    /**
     * Shared by both "not active" dialogs; it opens the read-only SSO action through the app host.
     */
    private static final Runnable restartAction = new Runnable() {
        @Override
        public void run() {
            ComponentLocator.getAppHost().openUrl(null, true, SsoAction.taMobileReadonly);
        }
    };

    /**
     * Horizontal style with a fixed value of 50 out of ProgressDialog's default maximum of 100.
     */
    public static ProgressDialog createProgressDialog(Activity ctx) {
        ProgressDialog result = new SafeProgressDialog(ctx);
        result.setMessage(AppStrings.translate(AppStrings.ACTIVATING_EXPRESS_LOGIN));
        result.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        result.setProgress(50);
        return result;
    }

    /**
     * The dialog text is the label of the PST error currently held by the app state.
     */
    public static DetailedErrorDialog createWaitDialog(Activity ctx) {
        return ViewUtils.createDetailedDialog(ctx, 46, ComponentLocator.getAppHost().getAppState().getPstError().getLabel());
    }
}
