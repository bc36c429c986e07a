/*
 * Edits a single MTA alert on top of AlertEditController. alertState loads the alert details, and
 * `alert` holds a working copy made from the pending alert. Contract selection appends price
 * conditions to that copy, and saves go through the superclass. The `saving` flag stops applyAlert
 * from pushing alerts to the host while a save is in progress. `alertsAdded` stops loadAlert from
 * reloading once conditions came from a contract. FutureRollState manages the future-roll
 * confirmation dialog as a sticky state of the base activity binder.
 */
package atws.shared.activity.mta;

import android.app.Activity;
import android.app.Dialog;

import app.LogUtils;

import app.quote.QuotePersistentItem;
import app.rows.ContractRow;

import alerts.AlertDetails;
import alerts.AlertHelper;
import alerts.AlertInfo;
import alerts.ConditionType;
import alerts.MtaReportType;

import atws.shared.AppResources;
import atws.shared.activity.alerts.AlertEditController;
import atws.shared.activity.alerts.ConditionUtils;
import atws.shared.activity.base.StatefulActivityBinder;
import atws.shared.activity.options.ContractSelection;
import atws.shared.app.WorkerSubsystem;
import atws.shared.app2.ComponentLocator;
import atws.shared.dialog.SuppressibleButtonDialog;
import atws.shared.lang.ResourceLookup;
import atws.shared.persistent.AppPreferences;

import contract.SecType;

import mta.MtaAlertDetails;
import mta.MtaDefaults;

import pricing.TradingControl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Trading Assistant alert dialogs and activities presenter.
 */
public class MtaAlertPresenter extends AlertEditController {
    /**
     * Details object returned by getAlertController; loadAlert asks it to load with the alert
     * listener.
     */
    private final MtaAlertDetails alertState = new MtaAlertDetails();
    /**
     * Per-view booleans keyed by view id; get returns null for an id never set, so callers must
     * handle null rather than false.
     */
    private Map<Integer, Boolean> flags = new HashMap<Integer, Boolean>();

    /**
     * Working copy created lazily by getOrCreateAlert; once set it is kept even if the pending
     * alert changes later.
     */
    private AlertInfo alert;
    /**
     * Set true when a save with an alert id starts and cleared only by loadAlert; while true,
     * applyAlert does not push the alert to the host.
     */
    private boolean saving;
    /**
     * Indicates whether alert conditions were added from a selected contract
     */
    private boolean alertsAdded;
    /**
     * Field initializers run after super(baseActivity), so the FutureRollState constructor can
     * already use getBaseActivity().
     */
    private FutureRollState futureRoll = new FutureRollState();

    public MtaAlertPresenter(StatefulActivityBinder<?> baseActivity, MtaActivityHost mtaActivity) {
        super(baseActivity);
        // Registers the binder with the activity provider's subscriptions when the presenter is
        // created.
        ComponentLocator.getActivityProvider().addSubscription(baseActivity);
    }

    @Override
    public AlertDetails getAlertController() {
        return alertState;
    }

    @Override
    public int getTitleId() {
        return 58;
    }

    @Override
    public int getLabelId() {
        return AppResources.StringRes.MTA_ALERT_FAILED;
    }

    private static TradingControl getApp() {
        return TradingControl.getInstance();
    }

    /**
     * Returns null when there is no activity or it does not implement MtaActivityHost, so every
     * caller checks for null first.
     */
    protected MtaActivityHost getMtaActivity() {
        Activity activity = getActivity();
        return activity != null && activity instanceof MtaActivityHost ? (MtaActivityHost) activity : null;
    }


    @Override
    public void applyAlert(AlertInfo currentAlert) {
        // The condition is saved before the host is told, and the host is skipped entirely during
        // a save.
        ConditionUtils.saveCondition(currentAlert);
        if (!saving && getMtaActivity() != null) {
            getMtaActivity().showAlert(currentAlert);
        }
    }

    /**
     * Returns current alert if it's not null otherwise, creates a new one by copying pending alert.
     *
     * @return currently loaded MTA alert
     */
    public AlertInfo getOrCreateAlert() {
        AlertInfo pendingAlert = getPendingAlert();
        // Both null gives null; otherwise the first call copies the pending alert and later calls
        // return the same copy.
        if (alert == null && pendingAlert != null) {
            alert = pendingAlert.copy();
        }
        return alert;
    }

    @Override
    public void refresh() {
        if (getMtaActivity() != null) {
            getMtaActivity().refreshUi();
        }
    }

    /**
     * Load alert
     */
    @Override
    public void loadAlert() {
        AlertInfo pa = getPendingAlert();
        // Loading is skipped after contract conditions were added, or when the pending alert
        // already has a defined status; otherwise deactivate progress is reset and `saving`
        // cleared before loading.
        if (!alertsAdded && (pa == null || !AlertHelper.isDefined(pa.getStatus()))) {
            getDeactivateProgress().reset();
            saving = false;
            alertState.loadAlert(getAlertListener(), true);
        }
    }

    @Override
    public void cancelEdit() {
        super.cancelEdit();
        // Cancelling re-registers both progress states as tasks of the binder.
        addTask(getDeactivateProgress());
        addTask(getDeleteProgress());
    }

    public void onStateChanged(StatefulActivityBinder.BaseState state) {
        if (state != null) {
            // Only the delete progress state, compared by identity, triggers saveAndClose; other
            // states and null are ignored.
            if (state == getDeleteProgress()) {
                saveAndClose();
            }
        }
    }

    public Boolean getFlag(int id) {
        return flags.get(id);
    }

    public void setFlag(int id, Boolean value) {
        flags.put(id, value);
    }

    /**
     * Builds a readable description for the chosen contract, appends an at-or-below/at-or-above
     * price pair to the working alert, enables the market view flag and blocks later reloads.
     */
    public void addContractAlert(ContractSelection selection) {
        QuotePersistentItem item = selection.getQuoteItem();
        StringBuilder desc = new StringBuilder();
        String description1 = item.getDescription1();
        String description2 = item.getDescription2();
        String displayText = item.getDisplayText();
        String secTypeName = SecType.fromCode(item.getSecType()).getDisplayName();
        String underlyingDesc = item.getUnderlying();
        // CFD gives "U T" where U is the underlying and T the type name.
        if (SecType.CFD.getDisplayName().equalsIgnoreCase(secTypeName)) {
            desc.append(underlyingDesc).append(" ").append(secTypeName);
        } else if (SecType.WARRANT.getDisplayName().equalsIgnoreCase(secTypeName) && !LogUtils.isEmptyText(description2)) {
            desc.append(underlyingDesc).append(" ");
            // With underlying U, description2 "A (B)" and type T, index is 2, so the text becomes
            // "U A T (B)"; without a parenthesis it is "U A T".
            int index = description2.indexOf("(");
            if (index < 0) {
                desc.append(description2).append(" ").append(secTypeName);
            } else {
                desc.append(description2.substring(0, index));
                desc.append(secTypeName).append(" ").append(description2.substring(index));
            }
        } else if (!LogUtils.isEmptyText(description1) && !LogUtils.isEmptyText(description2)) {
            desc.append(description1).append(" ").append(description2);
        } else if (!LogUtils.isEmptyText(description1) && LogUtils.isEmptyText(description2)) {
            desc.append(description1).append(" ").append(secTypeName);
        } else {
            desc.append(underlyingDesc);
            if (!LogUtils.isEmptyText(displayText)) {
                desc.append(" ").append(secTypeName).append(" (").append(displayText).append(")");
            } else {
                desc.append(" ").append(secTypeName);
            }
        }

        // For security types matched by ContractRow.matchesAccount, the underlying is prefixed
        // once more, e.g. "U U T" for a CFD.
        StringBuilder contractDescription = ContractRow.matchesAccount(item.getSecType()) ? new StringBuilder(item.getUnderlying()).append(" ").append(desc) : desc;
        MtaDefaults.MarketSettings marketSettings = getApp().getCurrencyFormat().getContractDefaults();
        // Max is passed as the at-or-below value and min as the at-or-above value; conditions are
        // appended, so each selection adds another pair.
        getOrCreateAlert().getConditions().addAll(buildPriceConditions(selection.getSymbol(), contractDescription.toString(), marketSettings.getMax(), marketSettings.getMin()));
        setFlag(AppResources.ViewIds.mta_mkt, true);
        // Makes later loadAlert calls no-ops so the added conditions are not replaced.
        alertsAdded = true;
    }

    /**
     * Builds an "at or below" and an "at or above" price condition for the given contract.
     */
    public static List<AlertInfo.Condition> buildPriceConditions(String symbol, String description, double atOrBelow, double atOrAbove) {
        // Both conditions share symbol, price type, conjunction "o" and description, and differ
        // only in operator and value.
        AlertInfo.Condition belowCondition = new AlertInfo.Condition();
        belowCondition.setSymbol(symbol);
        belowCondition.setConditionType(Integer.valueOf(ConditionType.PRICE.getCode()));
        belowCondition.setValue(String.valueOf(atOrBelow));
        belowCondition.setOperator("<=");
        belowCondition.setConjunction("o");
        belowCondition.setDescription(description);
        AlertInfo.Condition aboveCondition = new AlertInfo.Condition();
        aboveCondition.setSymbol(symbol);
        aboveCondition.setConditionType(Integer.valueOf(ConditionType.PRICE.getCode()));
        aboveCondition.setValue(String.valueOf(atOrAbove));
        aboveCondition.setOperator(">=");
        aboveCondition.setConjunction("o");
        aboveCondition.setDescription(description);
        // Arrays.asList returns a fixed-size list, so callers must copy it (as addAll does) rather
        // than add to it.
        return Arrays.asList(new AlertInfo.Condition[]{belowCondition, aboveCondition});
    }

    /**
     * Builds the pair of percent change conditions of one market line: "<=" carries the upper
     * limit and ">=" the lower one, the same way the notifications panel reads them back.
     */
    public static List<AlertInfo.AlertCondition> buildAlertEntries(String conidEx, String description, float percentUp, float percentDown) {
        // percentUp goes with "<=" and percentDown with ">="; the result is a mutable ArrayList.
        List<AlertInfo.AlertCondition> result = new ArrayList<AlertInfo.AlertCondition>();
        result.add(buildChangeCondition(conidEx, description, "<=", percentUp));
        result.add(buildChangeCondition(conidEx, description, ">=", percentDown));
        return result;
    }

    private static AlertInfo.Condition buildChangeCondition(String conidEx, String description, String operator, float percent) {
        AlertInfo.Condition condition = new AlertInfo.Condition();
        condition.setSymbol(conidEx);
        condition.setConditionType(Integer.valueOf(MtaReportType.VOLUME.getId()));
        condition.setValue(String.valueOf(percent));
        condition.setOperator(operator);
        condition.setConjunction("o");
        condition.setDescription(description);
        return condition;
    }

    public void saveAndClose() {
        saveAlert(true, null);
    }

    public void saveAlert(boolean closeAfterSave, Runnable onSuccess) {
        AlertInfo alertToSave = getOrCreateAlert();
        // Without an alert id nothing is saved, `saving` stays unchanged and onSuccess never runs;
        // only a failure is logged.
        if (alertToSave.getAlertId() == null) {
            LogUtils.logFailure("Can't save MTA alert, since MTA alertID is missed.");
        } else {
            if (!AppPreferences.instance.isMtaCreated()) {
                AppPreferences.instance.setMtaCreated(true);
            }
            // Set before changeAlertState so alerts applied during the save are not shown on the
            // host.
            saving = true;
            hideDeleteProgress();
            super.changeAlertState(false, alertToSave, closeAfterSave, null, onSuccess);
        }
    }

    @Override
    public void saveAlert(boolean cancel, Boolean case2, final Runnable onSuccess) {
        // Overload used by the base class: registers the delete progress, saves the working copy's
        // condition and stores a fresh copy as the pending alert before the base save reads it.
        addTask(getDeleteProgress());
        AlertInfo info = getOrCreateAlert();
        if (info != null) {
            ConditionUtils.saveCondition(info);
            setPendingAlert(info.copy());
        }
        super.saveAlert(cancel, case2, onSuccess);
    }

    public void refreshFutureRoll() {
        futureRoll.showFutureRoll();
    }

    public Dialog getFutureRollDialog() {
        return futureRoll.getDialog();
    }

    /**
     * Dialog state whose id 72 matches the id MtaDialogController routes to the holder's
     * getDialog().
     */
    private class FutureRollState extends StatefulActivityBinder.ManagedDialogState {
        private boolean dismissed = false;

        @Override
        protected boolean isSticky() {
            // Sticky only from showFutureRoll's action until the next onStart.
            return dismissed;
        }

        @Override
        public int getDialogId() {
            return 72;
        }

        public FutureRollState() {
            // ManagedDialogState is an inner class of the binder, so the qualified super call
            // supplies the binder as its enclosing instance.
            MtaAlertPresenter.this.getBaseActivity().super();
        }

        public void showFutureRoll() {
            // Makes this the current state, marks it sticky, then asks the binder to re-check
            // states so the dialog appears.
            Runnable action = new Runnable() {
                @Override
                public void run() {
                    setAsCurrentState();
                    dismissed = true;
                    getBaseActivity().postCheckStates();
                }
            };
            // The action runs via WorkerSubsystem's post, not inline on the caller.
            WorkerSubsystem.getInstance().post(action);
        }

        @Override
        protected void onStart() {
            // Starting clears the sticky mark set by showFutureRoll.
            dismissed = false;
            super.onStart();
        }

        @Override
        protected Dialog createDialog() {
            SuppressibleButtonDialog dialog = null;
            // Returns null when the binder has no host activity.
            Activity act = getBaseActivity().getHost();
            if (act != null) {
                dialog = new SuppressibleButtonDialog(act, getDialogId(), "FutureRollMsgState", true, false);
                dialog.setMessage(AppResources.StringRes.MTA_FUT_ROLL_MSG);
                dialog.setTitle(ResourceLookup.getString(AppResources.StringRes.CONFIRM));

                List<String> opts = new ArrayList<String>();
                // Only one option, OK, is offered.
                opts.add(ResourceLookup.getString(AppResources.StringRes.OK) + "|s");
                dialog.show(opts, null, new Runnable() {
                    @Override
                    public void run() {
                        // Pressing OK drops this state and re-checks states so the binder can move
                        // on.
                        clearState();
                        getBaseActivity().postCheckStates();
                    }
                }, null);
            }
            return dialog;
        }
    }
}
