/*
 * Drives the MTA notifications screen for one host by linking MtaNotificationsPanel with the
 * MtaAlertHolder. Conditions move between panel and alert on show, state saving, load, hide and
 * view destruction. It launches contract search and applies the returned contract. On back or
 * other exits, handleAlert chooses between saving changes, prompting for an email, or calling the
 * subclass's onAlertReady. The host layout must contain the hidden focus requester and scroll
 * view, since the constructor uses them immediately.
 */
package atws.shared.activity.mta;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ScrollView;

import app.LogUtils;

import alerts.AlertInfo;

import atws.shared.AppResources;
import atws.shared.activity.alerts.ConditionUtils;
import atws.shared.activity.options.ContractSelection;
import atws.shared.app2.ComponentLocator;
import atws.shared.lang.ResourceLookup;
import atws.shared.persistent.AppPreferences;
import atws.shared.persistent.FeatureIntro;
import atws.shared.util.ViewUtils;

import contract.SecType;

import pricing.TradingControl;

/**
 * Implementation of controller and logic for MTA dialogs.
 */
public abstract class MtaDialogController {
    private final MtaActivityHost host;
    private final MtaAlertHolder controller;
    private final MtaNotificationsPanel alertDialogs;
    private final View focusRequester;
    private final InputMethodManager inputMethodManager;
    private final ScrollView scrollView;
    /**
     * Last arguments given to handleAlert; back key overwrites them with true and null.
     */
    private boolean saveOnResume;
    private Runnable pendingAction;

    public MtaDialogController(MtaActivityHost host, MtaAlertHolder controller) {
        this.host = host;
        this.controller = controller;
        alertDialogs = new MtaNotificationsPanel(host);

        focusRequester = host.findViewById(AppResources.ViewIds.hidden_focus_requester);
        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        scrollView = (ScrollView) host.findViewById(AppResources.ViewIds.scroll);

        // Hides the soft keyboard on finger down; returning false lets the scroll view still
        // handle the touch.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    inputMethodManager.hideSoftInputFromWindow(scrollView.getApplicationWindowToken(), 0);
                }
                return false;
            }
        });
    }


    public void onShow() {
        focusRequester.requestFocus();

        // The intro dialog 120 is shown only on the first show, and the preference is set before
        // showing it.
        if (!AppPreferences.instance.isMtaShown()) {
            AppPreferences.instance.setMtaShown(true);
            host.getActivity().showDialog(120);
        }
        if (!FeatureIntro.MTA.isShown()) {
            FeatureIntro.MTA.markShown();
        }

        // The alert's conditions are applied to the panel before its saved panel state is loaded.
        setAlert(controller.getMtaAlert());
        alertDialogs.loadState(controller);
    }

    public void onSaveState(Bundle outState) {
        // Panel state is saved first; conditions are collected into the alert only when it is
        // loaded, otherwise just logged.
        alertDialogs.saveState(controller);
        AlertInfo alert = controller.getMtaAlert();
        if (alert != null) {
            alertDialogs.collectConditions(alert, true);
        } else {
            LogUtils.logVerbose("onSaveInstanceStateGuarded MTA alert not yet loaded");
        }
    }

    public void onHide() {
        alertDialogs.cleanup();
    }

    public void setAlert(AlertInfo alert) {
        alertDialogs.applyConditions(alert);
    }

    public void startSelectContract() {
        Intent selectContractIntent = new Intent(getActivity(), ComponentLocator.getActivityClasses().getContractSearchActivity());
        selectContractIntent.putExtra("atws.form.selectcontract.returnToParent", true);
        selectContractIntent.putExtra("atws.activity.transparent", true);
        // Request code 1 must match the check in onActivityResult; the BAG code is passed as the
        // security type filter.
        selectContractIntent.putExtra("atws.form.selectcontract.secTypeFilter", new String[]{SecType.BAG.getCode()});
        getActivity().startActivityForResult(selectContractIntent, 1);
    }

    /** @param resultCode is a result code from activity */
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // Other request codes, cancelled results, missing data or a missing parcelable are
        // ignored.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK && data != null) {
            Bundle extras = data.getExtras();
            ContractSelection contractSelection = extras != null ? (ContractSelection) extras.getParcelable("atws.contractdetails.data") : null;
            if (contractSelection != null) {
                // The contract is applied and the market section enabled before the futures check,
                // so a future resets the holder after its conditions were added.
                controller.applyContract(contractSelection);
                alertDialogs.enableMarket();
                onContractSelected(contractSelection);
            }
        }
    }

    private void onContractSelected(ContractSelection contractSelection) {
        SecType contractSecType = SecType.fromCode(contractSelection.getQuoteItem().getSecType());
        if (SecType.FUTURE.equals(contractSecType)) {
            controller.reset();
        }
    }

    public Dialog onCreateDialog(int id) {
        Dialog ret = null;
        // Unknown ids return null.
        switch (id) {
            case 72: {
                ret = controller.getDialog();
                break;
            }
            case 108: {
                Runnable onClose = new Runnable() {
                    @Override
                    public void run() {
                        // Removing dialog 108 on close makes the activity build it anew next time.
                        host.getActivity().removeDialog(108);
                    }
                };

                // The prompt text depends on whether trading is enabled.
                String message = ResourceLookup.getString(TradingControl.getInstance().getReadOnlyState().isTradingEnabled() ? AppResources.StringRes.PLEASE_ENTER_EMAIL_TO_RECEIVE_TRADE_NOTIFICATIONS :
                        AppResources.StringRes.PLEASE_ENTER_EMAIL_TO_RECEIVE_NOTIFICATIONS);
                ret = ViewUtils.createEmailPromptDialog(host.getActivity(), message, onClose);
                break;
            }
            case 120:
                ret = ViewUtils.createDialogBuilder(host.getActivity()).setTitle(AppResources.StringRes.TRADING_ASSISTANT).
                        setMessage(AppResources.StringRes.MTA_TAKE_A_MOMENT).setPositiveButton(AppResources.StringRes.OK, null).create();
                break;
        }
        return ret;
    }

    public boolean handleBackKey(int keyCode) {
        boolean ret = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back always saves on resume with no pending action and consumes the key;
            // handleAlert's result is ignored.
            saveOnResume = true;
            pendingAction = null;
            handleAlert(saveOnResume, pendingAction);
            ret = true;
        }
        return ret;
    }

    private Activity getActivity() {
        return host.getActivity();
    }

    /**
     * @param saveOnResume whether to continue with {@link #onAlertReady()} once the alert needs no saving
     */
    public boolean handleAlert(boolean saveOnResume, Runnable pendingAction) {
        // Stored in fields, replacing any values from an earlier call.
        this.saveOnResume = saveOnResume;
        this.pendingAction = pendingAction;
        boolean ret = true;
        AlertInfo alert = controller.getMtaAlert();

        // Returns true while the alert is not loaded; onAlertReady runs only if saveOnResume is
        // set.
        if (alert == null) {
            // Alert is still not loaded.
            // Just return true in this case and do not display alert settings panel
            if (saveOnResume) {
                onAlertReady();
            }
        } else {
            // alert is loaded
            alertDialogs.collectConditions(alert, false);
            if (!ConditionUtils.areConditionsEqual(controller.getAlert(), alert)) {
                // Alert was changed but not saved
                if (shouldShowAlert(alert)) {
                    // Returns false whenever changes are unsaved, both when saving and when
                    // prompting for email.
                    ret = false;
                    // create pending action to run once the alert is saved
                    if (this.pendingAction == null) {
                        this.pendingAction = new Runnable() {
                            @Override
                            public void run() {
                                onAlertReady();
                            }
                        };
                    }
                    controller.saveAlert(false, this.pendingAction);
                } else {
                    ret = false;
                    // Invalid settings skip saving and show the email prompt instead.
                    host.getActivity().showDialog(108);
                }
            } else if (saveOnResume) {
                onAlertReady();
            }
        }
        return ret;
    }

    /**
     * True when no panel section is enabled, or when trading is enabled and the alert has no
     * trigger condition. Otherwise a non-empty timeInForce must be a valid email, and an empty one
     * falls back to isTriggerSet; e.g. trading disabled and timeInForce "x" that fails validation
     * gives false.
     */
    private boolean shouldShowAlert(AlertInfo alert) {
        boolean flag = true;
        if (alertDialogs.hasAnyEnabled()) {
            String timeInForce = alert.getTimeInForce();
            if (!TradingControl.getInstance().getReadOnlyState().isTradingEnabled() || alert.hasTriggerCondition()) {
                flag = LogUtils.isNotEmpty(timeInForce) ? ConditionUtils.isValidEmail(timeInForce) : alert.isTriggerSet();
            }
        }
        return flag;
    }

    /**
     * To continue with saved alert when all checks passed.
     */
    protected abstract void onAlertReady();

    public void onLoadAlert() {
        // Re-applies the holder's alert to the panel after a load.
        alertDialogs.applyConditions(controller.getMtaAlert());
    }

    public void onDestroyView() {
        // Keeps the panel's market conditions when the view is destroyed.
        alertDialogs.saveMarketConditions();
    }

}
