/*
 * Builds the app's shared dialogs as static factories: email confirmation, the orders-all switch
 * info, the pending-account prompt, two paper-account warnings, the not-yet-a-client trial offer,
 * the complete-application prompt and the navigation menu hint. Several are activity-managed
 * dialogs known by an id, and their buttons call removeDialog with that id so the activity drops
 * the instance. Both paper-account dialogs share createCustomLayoutDialog, which wires the OK,
 * cancel and label views inside a supplied layout. Dismissing the complete-application dialog
 * while logged in leads to showCompleteApplicationPrompt, which shows dialog 107 or the feature
 * intro.
 */
package atws.shared.activity.alerts;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import app.LogUtils;

import atws.shared.AppResources;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.app.FeatureIntroManager;
import atws.shared.app2.ComponentLocator;
import atws.shared.dialog.BackgroundActivityDialog;
import atws.shared.dialog.ActionDialog;
import atws.shared.dialog.HintDialog;
import atws.shared.lang.ResourceLookup;
import atws.shared.persistent.AppPreferences;
import atws.shared.persistent.PersistentSettings;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.sso.SsoAuthenticator;
import atws.shared.util.ViewUtils;

import commands.DisclaimerCallback;

import app.i18n.AppStrings;

import java.util.Map;

import pricing.TradingControl;

/**
 * Factory methods for shared dialogs.
 */
public class Dialogs {

    /**
     * The text names the email when it is non-empty and otherwise asks for a missing address;
     * okAction runs both from the OK button and when the dialog is closed, so it must cope with
     * being reached from either path.
     */
    public static BackgroundActivityDialog createEmailDialog(final Activity activity, final int id, String email, final Runnable okAction) {
        final BackgroundActivityDialog dialog = new BackgroundActivityDialog(activity, id);
        dialog.setText(LogUtils.isNotEmpty(email) ?
                ResourceLookup.getFormattedString(AppResources.StringRes.ALERT_EMAIL_DIALOG_MSG, email) :
                ResourceLookup.getString(AppResources.StringRes.ALERT_MISSING_MAIL_MSG));
        dialog.setOkButton(ResourceLookup.getString(AppResources.StringRes.OK), okAction);
        dialog.setCloseAction(okAction);
        return dialog;
    }

    /**
     * Uses dialog id 35; the OK action records that id as dismissed in ActionDialog.
     */
    public static BackgroundActivityDialog createOrdersAllSwitchDialog(final Activity activity) {
        final BackgroundActivityDialog dialog = new BackgroundActivityDialog(activity, 35, false, false);
        dialog.setInfoRes(AppResources.StringRes.ORDERS_ALL_SWITCH_INFO);
        dialog.setOkButton(ResourceLookup.getString(AppResources.StringRes.OK), new Runnable() {
            @Override
            public void run() {
                ActionDialog.markDismissed(35);
            }
        });
        return dialog;
    }

    /**
     * Builds a plain untitled Dialog; a back press, the link button and the no-thanks button all
     * go through one cancel listener, which removes the managed dialog with dialogId.
     */
    public static Dialog createPendingAccountDialog(final Activity activity, final int dialogId) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(AppResources.LayoutIds.pending_account_oe_dialog);
        final DialogInterface.OnCancelListener listener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                activity.removeDialog(dialogId);
            }
        };
        dialog.setOnCancelListener(listener);


        final Button button = (Button) dialog.findViewById(AppResources.ViewIds.sso_ib_link);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is removed before the application flow starts.
                listener.onCancel(dialog);
                SsoAuthenticator.completeApplication();
            }
        });
        // The link stays hidden until a disclaimer arrives with a non-empty
        // COMPLETE_IB_APPLICATION entry, whose value then becomes the button text.
        button.setVisibility(View.GONE);

        // A new disclaimer listener is added on TradingControl each time this dialog is built, and
        // it holds a reference to the button.
        TradingControl.getInstance().addDisclaimerListener(new DisclaimerCallback() {
            @Override
            public void onDisclaimer(final Map<String, String> data) {
                // The button update is handed to BaseTwsPlatform.post instead of being done inside
                // the callback.
                BaseTwsPlatform.post(new Runnable() {
                    @Override
                    public void run() {
                        String linkText = data.get("COMPLETE_IB_APPLICATION");
                        if (LogUtils.isNotEmpty(linkText)) {
                            button.setVisibility(View.VISIBLE);
                            button.setText(linkText);
                        } else {
                            LogUtils.logFailure("PendingAccountAdapter: failed to get disclaimer text for key=" + "COMPLETE_IB_APPLICATION");
                            button.setVisibility(View.GONE);
                        }
                    }
                });
            }
        });

        Button noThanksbutton = (Button) dialog.findViewById(AppResources.ViewIds.button_no_thanks);
        noThanksbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCancel(dialog);
            }
        });

        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                final DisplayMetrics dm = ViewUtils.getDisplayMetrics(dialog.getContext());
                // When the dialog window spans the full display width it is narrowed to 90% of the
                // screen width, so a 1080 px screen gives 972 px; a narrower dialog is left alone.
                if (dm.widthPixels == dialog.getWindow().getDecorView().getMeasuredWidth()) {

                    final WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                    // Copying the current attributes first keeps every other window setting and
                    // changes only the width.
                    lp.copyFrom(dialog.getWindow().getAttributes());
                    DisplayMetrics dmx = ViewUtils.getScreenMetrics();
                    lp.width = (int) (dmx.widthPixels * 0.9f);
                    dialog.getWindow().setAttributes(lp);
                }
            }
        });

        return dialog;
    }

    /**
     * Dialog confirming that user chooses to trade via Paper account
     */
    public static Dialog createPaperAccountDisclaimerDialog(final Activity activity, final Runnable onCancel, final Runnable onAccepted) {
        // The placeholders are filled with html wrappers and blank-line breaks for the label text.
        final String msg = ResourceLookup.getFormattedString(
                AppResources.StringRes.PAPER_ACCOUNT_DISCLAIMER_TEXT,
                "<html>", "<br/><br/>", "</html>");
        final String title = ResourceLookup.getString(AppResources.StringRes.WARNING);
        return createCustomLayoutDialog(
                activity,
                new Runnable() {
                    @Override
                    public void run() {
                        // Accepting sets the session flag on TradingControl and then runs
                        // onAccepted on the UI thread; the dialog uses id 93 and has no cancel
                        // button, so onCancel runs only when the dialog itself is cancelled.
                        TradingControl.getInstance().setSessionFlag(true);
                        activity.runOnUiThread(onAccepted);
                    }
                },
                onCancel,
                false,
                93,
                msg,
                title,
                AppResources.LayoutIds.paper_account_disclaimer_dlg);
    }

    public static Dialog createPaperAccountDialog(final Activity activity, final Runnable onAccept, final Runnable onCancel, final boolean showCancel, final int dialogId) {
        final String msg = ResourceLookup.getFormattedString(
                AppResources.StringRes.PAPER_TRADING_ACCOUNT_NO_LONGER_OPERATING_IN_PREVIEW_MODE,
                "<html>", "<br/><br/>", "<br/><br/>", "<br/><br/>", "</html>");
        final String title = ResourceLookup.getString(AppResources.StringRes.WARNING);
        return createCustomLayoutDialog(
                activity,
                new Runnable() {
                    @Override
                    public void run() {
                        // OK records that the preview notice was seen and then runs onAccept; when
                        // no persistent settings are available, neither happens.
                        PersistentSettings persistent = UserPersistentStorage.getPersistentSettings();
                        if (persistent != null) {
                            persistent.setPreviewNotified(true);
                            onAccept.run();
                        }
                    }
                },
                onCancel,
                showCancel,
                dialogId,
                msg,
                title,
                AppResources.LayoutIds.paper_account_no_longer_preview_dlg);
    }

    /**
     * The layout must contain views with the btn_ok, btn_cancel and label ids, since each is
     * looked up and used without a null check; okAction must be non-null, while cancelAction may
     * be null.
     */
    public static Dialog createCustomLayoutDialog(final Activity activity,
                                                  final Runnable okAction,
                                                  final Runnable cancelAction,
                                                  final boolean showCancel,
                                                  final int dialogId,
                                                  final String message,
                                                  final String title,
                                                  final int layoutResourceId) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = LayoutInflater.from(builder.getContext());
        final View view = inflater.inflate(layoutResourceId, null);
        final Dialog dialog = builder.setView(view).setTitle(title).setCancelable(true).create();
        // Cancelling the dialog, for example with back, runs cancelAction when one is given.
        if (cancelAction != null) {
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface dialog) {
                    cancelAction.run();
                }
            });
        }
        final Button buttonOk = (Button) view.findViewById(AppResources.ViewIds.btn_ok);
        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.removeDialog(dialogId);
                okAction.run();
            }
        });

        Button buttonCancel = (Button) view.findViewById(AppResources.ViewIds.btn_cancel);
        if (showCancel) {
            buttonCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The Cancel button removes the dialog and calls cancelAction itself;
                    // removeDialog dismisses rather than cancels, so the cancel listener does not
                    // run it a second time.
                    activity.removeDialog(dialogId);
                    if (cancelAction != null) {
                        cancelAction.run();
                    }
                }
            });
        } else {
            // Without showCancel the cancel button is hidden, and the dialog can be left only with
            // OK or by cancelling it.
            buttonCancel.setVisibility(View.GONE);
        }

        TextView labelView = (TextView)view.findViewById(AppResources.ViewIds.label);
        labelView.setText(ViewUtils.toDisplayText(message));


        return dialog;
    }

    public static Dialog createNotClientYetDialog(final Activity activity, final Runnable startTrial, final int dialogId) {
        // An anonymous subclass swaps in the layout with a close button and a green button, and
        // overrides setOkButton so the OK text and action land on the green button while the close
        // button reads Not now and dismisses.
        BackgroundActivityDialog dialog = new BackgroundActivityDialog(activity, dialogId, false, false, ResourceLookup.getString(AppResources.StringRes.NOT_CLIENT_YET)) {
            @Override
            protected int getLayoutId() {
                return AppResources.LayoutIds.suppressible_dlg_with_close_and_green_button;
            }

            @Override
            public void setOkButton(final String buttonText, final Runnable onClick) {
                Button bottonButton = (Button) getRootView().findViewById(AppResources.ViewIds.green_button_id);
                bottonButton.setText(buttonText);
                bottonButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The trial action is optional; with a null startTrial the green button
                        // does nothing.
                        if (onClick != null) {
                            onClick.run();
                        }
                    }
                });

                Button topButton = (Button) getRootView().findViewById(AppResources.ViewIds.close_button_id);
                topButton.setText(ResourceLookup.getString(AppResources.StringRes.NOT_NOW));
                topButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dismiss();
                    }
                });

            }
        };

        final Runnable dismiss = new Runnable() {
            @Override
            public void run() {
                activity.removeDialog(dialogId);
            }
        };

        // Clearing the close action leaves cancel handling to the listener set below, which
        // removes the managed dialog.
        dialog.setCloseAction(null);
        // The ${mobileTws} token in the message is replaced through AppStrings.replaceTokens
        // before it is shown.
        dialog.setText(AppStrings.replaceTokens(ResourceLookup.getString(AppResources.StringRes.IMMEDIATE_ACCESS_TO_IB), new String[]{"${mobileTws}"}));
        // This call reaches the overridden setOkButton, so startTrial is bound to the green
        // button.
        dialog.setOkButton(ResourceLookup.getString(AppResources.StringRes.START_FREE_TRIAL), startTrial);

        dialog.setCancelable(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dismiss.run();
            }
        });
        return dialog;
    }

    public static Dialog createCompleteApplicationDialog(final Activity activity) {
        final Runnable completeAction = new Runnable() {
            @Override
            public void run() {
                SsoAuthenticator.completeApplication();
            }
        };
        // Uses the fixed dialog id 101 and the same green-button layout as the trial dialog, with
        // the icon drawable cleared below.
        BackgroundActivityDialog dialog = new BackgroundActivityDialog(activity, 101, false, false, ResourceLookup.getString(AppResources.StringRes.COMPLETE_YOUR_APPLICATION)) {
            @Override
            protected int getLayoutId() {
                return AppResources.LayoutIds.suppressible_dlg_with_close_and_green_button;
            }
        };

        dialog.setIcon(null);

        dialog.setCancelable(true);
        dialog.setTitle(ResourceLookup.getString(AppResources.StringRes.COMPLETE_APPLICATION_EXTRA));
        dialog.setText(ResourceLookup.getString(AppResources.StringRes.READY_TRADING));

        Button bottonButton = (Button) dialog.getRootView().findViewById(AppResources.ViewIds.green_button_id);
        bottonButton.setText(ResourceLookup.getString(AppResources.StringRes.COMPLETE_APPLICATION));
        bottonButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (completeAction != null) {
                    completeAction.run();
                }
            }
        });

        Button topButton = (Button) dialog.getRootView().findViewById(AppResources.ViewIds.close_button_id);
        topButton.setText(ResourceLookup.getString(AppResources.StringRes.NOT_NOW));
        topButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Not now only dismisses the dialog; the dismiss listener below still runs.
                dialog.dismiss();
            }
        });

        final View icon = dialog.getRootView().findViewById(AppResources.ViewIds.icon);
        int px = ResourceLookup.getDimensionPixels(AppResources.DimenRes.standart_inset);
        // Only the right padding of the icon view is set, to the standard inset.
        icon.setPadding(0, 0, px, 0);
        // On dismissal, if the user is logged in, the RO flag is set on TradingControl and the
        // follow-up prompt logic runs; when logged out nothing more happens.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                final TradingControl trading = TradingControl.getInstance();
                if (trading.isLoggedIn()) {
                    trading.setRoFlag(true);
                    showCompleteApplicationPrompt(activity);
                }
            }
        });

        return dialog;
    }

    public static Dialog createNavMenuHintDialog(final Activity activity) {
        final String title = ResourceLookup.getString(AppResources.StringRes.NAVMENU_HINT_TITLE);
        final String msg = ResourceLookup.getString(AppResources.StringRes.NAVMENU_HINT_MESSAGE);
        final Drawable icon = ResourceLookup.getDrawable(AppResources.DrawableRes.swipeedge);
        final String btn = ResourceLookup.getString(AppResources.StringRes.NAVMENU_HINT_BUTTONTEXT);

        // The hint is built from the title, message, button text and swipe-edge icon, and slides
        // in with the navigation menu hint animation.
        HintDialog hint = new HintDialog(activity, title, msg, btn, icon, null, null);
        hint.setShowAnimation(AnimationUtils.loadAnimation(activity, AppResources.AnimRes.slide_right_in_navmenu_hint));
        return hint;
    }

    private static void showCompleteApplicationPrompt(final Activity activity) {
        // Marking partition info as seen before showing dialog 107 makes
        // shouldShowCompleteApplication return false on later calls while that preference holds;
        // otherwise the feature intro requested by the activity's intent is shown.
        if (shouldShowCompleteApplication(activity)) {
            AppPreferences.instance.setPartitionInfoSeen(true);
            activity.showDialog(107);
        } else {
            FeatureIntroManager.INSTANCE.showIfRequested(activity, activity.getIntent());
        }
    }

    public static boolean shouldShowCompleteApplication(Activity activity) {
        // True only when all of these hold: the activity is the app's main activity class,
        // partition info has not been seen, the prompt is not disabled, and either the read-only
        // session is active or the snapshot holder is enabled. For example, on the main activity
        // with unseen partition info, an inactive session and snapshots enabled, the result then
        // depends only on the disable flag.
        boolean isMainActivity = activity.getClass().equals(ComponentLocator.getAppConfig().getMainActivityClass());
        final AppPreferences appPreference = AppPreferences.instance;
        final boolean pushPartitionInfo = appPreference.isPartitionInfoSeen();
        final boolean sessionActive = TradingControl.getInstance().getReadOnlyState().isSessionActive();
        final boolean snapshotEnabled = TradingControl.getInstance().getSnapshotHolder().isEnabled();
        final boolean disableCompleteAppPrompt = LogUtils.equalsIgnoreEmpty("FALSE", Boolean.toString(true));
        return isMainActivity && !pushPartitionInfo && !disableCompleteAppPrompt && (sessionActive || snapshotEnabled);
    }
}
