/*
 * Holds the rows of an alert editing form and converts between those rows and an AlertInfo. The
 * constructor builds the rows, applies defaults and adds them to this list in a fixed order, and
 * that order is the index space used by getConditionStates and loadState. fieldChangeListener
 * marks a row active when it is edited, and applyAlertState rebinds only inactive rows plus the
 * condition list, so user edits survive a reload of the model. buildAlert reads the rows back into
 * a new AlertInfo. The change observer registered with TradingControl in the constructor stays
 * registered until release is called.
 */
package atws.shared.activity.alerts;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import alerts.AlertInfo;
import alerts.MtaReportType;

import app.allocation.Account;
import app.allocation.AllocationDataHolder;
import app.allocation.ChangeObserver;

import app.LogUtils;
import app.ObjectVector;

import app.order.TimeInForce;

import app.color.Color2;

import atws.shared.AppResources;
import atws.shared.activity.orderentry.AccountChoicerSpinner;
import atws.shared.activity.orderentry.ActivityViewProvider;
import atws.shared.activity.orderentry.FieldRow;
import atws.shared.activity.orderentry.StringParamItem;
import atws.shared.activity.orderentry.SwitchParamItem;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.app2.ComponentLocator;
import atws.shared.lang.ResourceLookup;
import atws.shared.util.ViewUtils;

import pricing.TradingControl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

/**
 * Each element is one form row, and the position of a row is its index in the boolean arrays
 * produced by getConditionStates and consumed by loadState.
 */
public abstract class AlertFormPanel extends ArrayList<FieldRow> {
    protected final OrderRulesScreen screen;
    private final Activity activity;
    private final ScrollView scrollView;

    // Form Fields
    protected FieldRow<Boolean> expiresSwitch;
    protected DateTimeEditor expiryField;
    private FieldRow<Boolean> repeatableField;
    private FieldRow<Boolean> outsideRthField;
    private StringParamItem statusField;
    private AccountChoicerSpinner conditionsSection;
    private TextConditionField summaryField;
    protected ConditionListView conditionsList;
    private ConditionListRow conditionButtons;

    // State flags
    private boolean populating;
    /**
     * markUpdating sets this flag and no code in this class clears it. While it is true,
     * updateAlertSelection keeps the account list it already has and only applies the chosen
     * account.
     */
    private boolean updating;

    // Updates the account selection when a change is reported
    private final ChangeObserver sessionListener = new ChangeObserver() {
        @Override
        public void onChange() {
            // Each change notification reruns updateAlertSelection through BaseTwsPlatform.post
            // rather than inside onChange, so the account list is rebuilt from the current
            // allocations.
            BaseTwsPlatform.post(new Runnable() {
                @Override
                public void run() {
                    updateAlertSelection();
                }
            });
        }
    };

    // Field change listener handles updates to form fields
    protected final FieldRow.Listener fieldChangeListener = new FieldRow.Listener() {
        // A changed row is marked active unless the form is being populated from a model. The
        // condition list passes the check even when it is already active, so it gets onDataChanged
        // on every change, while other rows get it only on their first change after being
        // inactive.
        @Override
        public void onChanged(final Object source, final Object newValue) {
            // Activate field if it's a FieldRow and not already active
            if (source instanceof FieldRow &&
                    (!((FieldRow) source).isActive() || source instanceof ConditionListView)) {
                // Skip activation when populating form data
                if (!populating) {
                    ((FieldRow) source).setActive(true);
                }
                ((FieldRow) source).onDataChanged();
            }

            // Handle condition list changes
            if (source == conditionsList) {
                // Update summary field if empty
                if (LogUtils.isEmptyText(summaryField.getInputText()) && !summaryField.isValueShown()) {
                    // The title is filled with the description of the first condition only while
                    // the user has typed nothing and the row shows no value. For example, adding
                    // the first condition to a new alert with a blank title puts that condition's
                    // description into the title.
                    summaryField.setDisplayText(getBindingText());
                }
                // The condition list reports an Integer as its new value, and that value is passed
                // on to the subclass hook.
                onConditionChanged((Integer) newValue);
            }

            // Schedule refresh for certain field changes
            if (source == expiresSwitch || source == conditionsList) {
                // Row visibility depends on these two sources: the repeatable row needs a valid
                // condition list, and the expiry row follows the expires switch. Both therefore
                // trigger a visibility refresh.
                scheduleRefresh();
            }

            // Additional processing for expires switch
            if (source == expiresSwitch) {
                // Scrolling happens only when the switch is on and active, that is, after a real
                // change rather than a bind while populating.
                if (expiresSwitch.getCurrentValue().booleanValue() &&
                        expiresSwitch.isActive()) {
                    // Scroll to bottom if expires is enabled
                    Handler handler = scrollView.getHandler();
                    Runnable scrollTask = new Runnable() {
                        @Override
                        public void run() {
                            scrollView.smoothScrollTo(0, 10000);
                        }
                    };
                    // getHandler returns null while the view is not attached to a window, so in
                    // that case the scroll runs at once instead of after the 1000 ms delay.
                    if (handler != null) {
                        handler.postDelayed(scrollTask, 1000L);
                    } else {
                        scrollTask.run();
                    }
                }
                // Activate expiry field
                if (expiresSwitch.isActive()) {
                    // Marking the expiry row active as well stops a later applyAlertState from
                    // overwriting the date that goes with the user's expiry choice.
                    expiryField.setActive(true);
                    expiryField.onDataChanged();
                }
            }

            // Every change notification ends with a screen refresh, whichever row sent it.
            screen.refreshContent();
        }
    };

    /**
     * Creates a new AlertFormPanel for use in the provided screen.
     * The panel initializes and manages the alert form fields and
     * listens for change notifications that affect its state.
     */
    public AlertFormPanel(OrderRulesScreen screen) {
        // activity and scrollView must be assigned before initialize, because createFields and the
        // scroll logic read them.
        this.screen = screen;
        activity = screen.getActivity();
        scrollView = (ScrollView)screen.findViewById(AppResources.ViewIds.ae_scroll);
        initialize(screen);
        // This observer is removed only in release, so release must be called when the form is
        // discarded.
        TradingControl.getInstance().addChangeObserver(sessionListener);
    }

    /**
     * Gets the root view of the form panel.
     *
     * @return The scroll view containing all form fields
     */
    public View getView() {
        return scrollView;
    }

    /**
     * Gets the view displaying "Conditions" header.
     *
     * @return TextView of the conditions header
     */
    protected abstract TextView getConditionsHeader();

    /**
     * Gets the view displaying "Settings" header.
     *
     * @return TextView of the settings header
     */
    protected abstract TextView getStatusView();

    /**
     * Sets the populating state flag.
     * Should be set to true while populating form data and false when done.
     *
     * @param state True when populating form data, false when done
     */
    public void setPopulating(boolean state) {
        // Callers set this to true before binding data and back to false afterwards, so that
        // binding does not mark rows as user-edited.
        populating = state;
    }

    /**
     * createFields must run before setupDefaults, which applies values to the new rows. addFields
     * comes after both and fixes the row order.
     */
    protected void initialize(OrderRulesScreen screen) {
        createFields(screen, activity);
        setupDefaults();
        addFields();
        getConditionsHeader().setText(ResourceLookup.getString(AppResources.StringRes.CONDITIONS));
        getStatusView().setText(ResourceLookup.getString(AppResources.StringRes.SETTINGS));
    }

    protected void createFields(OrderRulesScreen screen, Activity activity) {
        summaryField = createSummaryField(screen);

        // The account spinner starts with an empty list. updateAlertSelection fills it when the
        // trading session reports multiple accounts.
        conditionsSection = AccountChoicerSpinner.createAccountSpinner(activity,
                new ArrayList<Account>(),
                (LinearLayout)screen.findViewById(AppResources.ViewIds.acc_holder));

        statusField = new StringParamItem(activity,
                screen.findViewById(AppResources.ViewIds.status_value),
                AppResources.ViewIds.status_value)
        {
            // The status text is chosen in this order: Cancelled or PendingCancel shows CANCELED,
            // otherwise a triggered alert shows TRIGGERED, otherwise a non-null active flag shows
            // ACTIVE or INACTIVE. If none applies, the text is left as it was. The text and
            // background colors are parsed with Color2 from the start and end time values, but
            // only when those values are non-null.
            @Override
            public void bindModel(Object model) {
                AlertInfo details = (AlertInfo)model;
                if (details.getStartTime() != null) {
                    getTextView().setTextColor(Color2.parse(details.getStartTime()));
                }
                if (details.getEndTime() != null) {
                      getTextView().setBackgroundColor(Color2.parse(details.getEndTime()));
                }
                if (details.getStatus() != null &&
                        (details.getStatus().equals("Cancelled") ||
                         details.getStatus().equals("PendingCancel"))) {
                    getTextView().setText(ResourceLookup.getString(AppResources.StringRes.CANCELED));
                } else if (details.isTriggered()) {
                    getTextView().setText(ResourceLookup.getString(AppResources.StringRes.TRIGGERED));
                } else if (details.getActive() != null) {
                    getTextView().setText(ResourceLookup.getString(details.getActive().booleanValue() ?
                        AppResources.StringRes.ACTIVE : AppResources.StringRes.INACTIVE));
                }
            }
        };

        conditionsList = createConditionsList(activity);
        conditionButtons = createConditionsField(screen);
        outsideRthField = createOutsideRthField(screen);
        repeatableField = createRepeatableField(screen);
        expiresSwitch = createExpiresSwitch(screen);

        // Visibility updates for the expiry row are routed to updateExpiry, so its display follows
        // the expires switch.
        expiryField = new DateTimeEditor(activity,
                screen.findViewById(AppResources.ViewIds.expiry_holder),
                AppResources.ViewIds.button_expiry_date,
                AppResources.ViewIds.button_expiry_time,
                AppResources.ViewIds.expiry_value,
                fieldChangeListener)
        {
            @Override
            public void updateVisibility() {
                updateExpiry();
            }
        };
    }

    /**
     * Creates the list view for displaying conditions.
     *
     * @param activity The activity context
     * @return The condition list view
     */
    protected ConditionListView createConditionsList(Activity activity) {
        // The condition list starts empty, reports changes through fieldChangeListener and
        // receives this panel.
        return new ConditionListView(activity,
                new ArrayList<>(),
                activity.findViewById(AppResources.ViewIds.condition_holder),
                AppResources.ViewIds.condition_holder,
                fieldChangeListener,
                this);
    }

    /**
     * Creates the summary field (title).
     *
     * @param screen The screen containing the field
     * @return The summary field
     */
    protected abstract TextConditionField createSummaryField(OrderRulesScreen screen);

    protected void updateExpiry() {
        // When the expires switch is off, the expiry row is flagged through setValueShown and
        // given the does-not-expire text instead of a date.
        boolean disabled = !expiresSwitch.getCurrentValue().booleanValue();
        expiryField.setValueShown(disabled);
        if (disabled) {
            expiryField.setDisplayText(ResourceLookup.getString(AppResources.StringRes.DOES_NOT_EXPIRE));
        }
    }

    protected FieldRow<Boolean> createExpiresSwitch(OrderRulesScreen screen) {
        return new SwitchFormRow(AppResources.StringRes.EXPIRES, screen, AppResources.ViewIds.expires_holder, false) {
            @Override
            public void bindModel(Object model) {
                updateExpires((AlertInfo)model, this);
            }
        };
    }

    protected void updateExpires(AlertInfo details, FieldRow field) {
        // The switch is on only when the alert's exchange value equals the GTD wire name.
        // buildAlert writes GTD or GTC back into the same field, so a saved alert binds back to
        // the same switch state.
        field.applyValue(details.getExchange().equals(TimeInForce.GTD.getWireName()));
    }

    protected FieldRow<Boolean> createRepeatableField(OrderRulesScreen screen) {
        return new SwitchFormRow(AppResources.StringRes.REPEATABLE, screen, AppResources.ViewIds.repeatable_holder, true) {
            @Override
            public void bindModel(Object model) {
                updateRepeatable((AlertInfo)model, this);
            }

            @Override
            public void updateVisibility() {
                // The repeatable row is visible only while the condition list is valid. buildAlert
                // sends repeatable as false whenever the row is hidden, even if the switch is on.
                setVisible(conditionsList.isValid());
            }
        };
    }

    protected void updateRepeatable(AlertInfo details, FieldRow field) {
        field.applyValue(details.getRepeatable());
    }

    protected FieldRow<Boolean> createOutsideRthField(OrderRulesScreen screen) {
        return new SwitchFormRow(AppResources.StringRes.OUTSIDE_RTH, screen, AppResources.ViewIds.orth_holder, true) {
            @Override
            public void bindModel(Object model) {
                updateOutsideRth((AlertInfo)model, this);
            }
        };
    }

    protected static void updateOutsideRth(AlertInfo details, FieldRow field) {
        // The outside-RTH switch is bound from the alert's autoCancel value, and buildAlert writes
        // the switch back to autoCancel.
        field.applyValue(details.getAutoCancel());
    }

    /**
     * Creates the field for condition buttons.
     *
     * @param screen The screen containing the field
     * @return The condition list row field
     */
    protected abstract ConditionListRow createConditionsField(OrderRulesScreen screen);

    /**
     * Rows start with all switches off, the status row hidden and the add-condition buttons shown.
     * The account row is hidden in simplified mode.
     */
    protected void setupDefaults() {
        updateAlertSelection();
        conditionsSection.setVisible(!ComponentLocator.getAppHost().isSimplifiedMode());
        conditionButtons.setItems(new ArrayList(Arrays.asList(MtaReportType.getDefaultValues())));
        conditionButtons.setButtonsVisible(true);
        statusField.setVisible(false);
        expiresSwitch.applyValue(Boolean.valueOf(false));
        outsideRthField.applyValue(Boolean.valueOf(false));
        repeatableField.applyValue(Boolean.valueOf(false));

        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);

        // The default expiry is the current time plus one calendar day. For example, 14:30 on 31
        // January becomes 14:30 on 1 February, because Calendar.add rolls the month over.
        expiryField.applyValue(tomorrow);
    }

    /**
     * The add order fixes the indices: 0 summary, 1 account, 2 status, 3 condition list, 4
     * condition buttons, 5 outside RTH, 6 repeatable, 7 expires switch, 8 expiry. Arrays passed to
     * loadState must follow this order.
     */
    protected void addFields() {
        add(summaryField);
        add(conditionsSection);
        add(statusField);
        add(conditionsList);
        add(conditionButtons);
        add(outsideRthField);
        add(repeatableField);
        add(expiresSwitch);
        add(expiryField);
    }

    // Condition management methods
    public void updateConditionText(OrderRuleParcel condition, String label) {
        conditionsList.addCondition(condition, label);
    }

    public void replaceCondition(int index, OrderRuleParcel condition) {
        conditionsList.setConditionAt(index, condition);
    }

    public void onMessage(String msg, String title, boolean isError) {
    }

    /**
     * Updates the account selector with the currently selected account,
     * falling back to an allowed account when the current one is not allowed.
     */
    private void updateAlertSelection() {
        // The account is taken from the spinner. If that is null or undefined, the session's
        // current account is used instead.
        Account account = (Account) conditionsSection.getCurrentValue();
        if (account == null || Account.isUndefined(account)) {
            account = TradingControl.getInstance().getCurrentAccount();
        }
        // With multiple accounts, and only before markUpdating, the spinner list is rebuilt from
        // the allocation query. If the chosen account is not in that list, an entry with the same
        // code replaces it. If no such entry exists, the first entry is used and the fallback is
        // logged.
        if (TradingControl.getInstance().isMultiAccount() && !updating) {
            conditionsSection.setValueShown(false);
            List list = AllocationDataHolder.queryAllocations(20L);
            conditionsSection.setItems(new ArrayList(list));
            // Prefer an allowed account with the same code as the current one
            if (!LogUtils.isEmpty(list) && !list.contains(account) && account != null) {
                for (Iterator iter = list.iterator(); iter.hasNext(); ) {
                    Account candidate = (Account) iter.next();
                    if (LogUtils.areEqual(candidate.getCode(), account.getCode())) {
                        account = candidate;
                        break;
                    }
                }
            }
            if (!LogUtils.isEmpty(list) && !list.contains(account)) {
                Account first = (Account) list.get(0);
                LogUtils.log(String.format("AlertEntryDataHolder: selected account '%s' isn't allowed for Alerts, using '%s' as selected.",
                        account, first), true);
                account = first;
            }
        } else {
            // With a single account or in update mode, the row shows its value and the list is not
            // rebuilt.
            conditionsSection.setValueShown(true);
        }
        conditionsSection.applyValue(account);
    }

    /**
     * Only inactive rows and the condition list are rebound, so rows the user changed keep their
     * values. populating is true during the loop, so change callbacks fired by binding do not mark
     * rows active. A null model binds nothing, but the scroll view is still made visible.
     */
    public void applyAlertState(AlertInfo model) {
        if (model != null) {
            populating = true;
            for (Iterator<FieldRow> iter = iterator(); iter.hasNext(); ) {
                FieldRow field = iter.next();
                if (!field.isActive() || field == conditionsList) {
                    field.bindModel(model);
                }
            }
            populating = false;
        }
        setScrollVisible(true);
    }

    /**
     * Subclasses should provide the alert's name.
     */
    protected abstract String getAlertName();

    protected abstract String getAlertMessage();

    /**
     * The model is built from the rows as follows. useAdaptive is true only when the alert name is
     * non-empty. An empty message becomes "$MESSAGE$". repeatable is true only if that row is
     * visible and switched on. exchange is GTD when the expires switch is on and GTC otherwise.
     * transmit and ignoreSize are always false, and the description is always empty.
     */
    public AlertInfo buildAlert() {
        AlertInfo model = new AlertInfo();
        model.setAccount(conditionsSection.getDisplayText());
        model.setConditions(conditionsList.getConditionValues());
        String timeInForce = getAlertName();
        model.setTimeInForce(timeInForce);
        model.setUseAdaptive(Boolean.valueOf(LogUtils.isNotEmptyText(timeInForce)));
        model.setOrderType(expiryField.getDisplayText());
        String strategy = getAlertMessage();
        model.setStrategy(LogUtils.isEmptyText(strategy) ? "$MESSAGE$" : strategy);
        model.setAlertName(summaryField.getDisplayText());
        model.setAutoCancel(outsideRthField.getCurrentValue());
        model.setRepeatable(Boolean.valueOf(repeatableField.isVisible() && repeatableField.getCurrentValue().booleanValue()));
        model.setExchange((expiresSwitch.getCurrentValue().booleanValue() ? TimeInForce.GTD : TimeInForce.GTC).getWireName());
        model.setTransmit(Boolean.valueOf(false));
        model.setDescription("");
        model.setIgnoreSize(Boolean.valueOf(false));
        return model;
    }

    public boolean[] getConditionStates() {
        // The array holds one active flag per row in list order, covering all rows and not just
        // condition rows. With the rows added by addFields it has nine entries.
        boolean flags[] = new boolean[size()];
        for (int i = 0; i < size(); i++) {
            FieldRow f = this.get(i);
            flags[i] = f.isActive();
        }
        return flags;
    }

    public List<Integer> getConditionIds() {
        return conditionsList.getSelectedIndexes();
    }

    public void selectCondition(int index) {
        // The condition at the given index is removed from the list.
        conditionsList.removeCondition(index);
    }

    public void updateSwitches() {
        // The add button is shown only while the list holds no conditions. Otherwise the AND and
        // OR buttons are shown. A refresh follows because row visibility depends on the list.
        conditionButtons.setButtonsVisible(conditionsList.getConditionCount() == 0);
        scheduleRefresh();
    }

    public void markUpdating() {
        // Switches the form to editing an existing alert: every row is marked valid, values are
        // shown, the status row appears and the add-condition buttons are hidden. The account list
        // is frozen from now on through the updating flag.
        updating = true;
        for (Iterator<FieldRow> iter = this.iterator(); iter.hasNext(); ) {
            FieldRow field = iter.next();
            field.setDataValid(true);
        }
        summaryField.setValueShown(true);
        conditionsSection.setValueShown(true);
        statusField.setVisible(true);
        conditionButtons.setVisible(false);
        outsideRthField.setValueShown(true);
        repeatableField.setValueShown(true);
    }

    public void release() {
        // The observer registered in the constructor is removed here, after the expiry editor is
        // disposed.
        if (expiryField != null) {
            expiryField.dispose();
        }
        TradingControl.getInstance().removeChangeObserver(sessionListener);
    }

    /**
     * Updates the visibility of every row and redraws the form.
     */
    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            // Each row recomputes its own visibility, and the scroll view is then invalidated so
            // the changes are redrawn.
            for (Iterator<FieldRow> iter = iterator(); iter.hasNext(); ) {
                FieldRow field = iter.next();
                field.updateVisibility();
            }
            scrollView.invalidate();
        }
    };

    /**
     * Schedules a refresh on the form's handler,
     * or runs it at once when no handler is available.
     */
    void scheduleRefresh() {
        // getHandler returns null when the view is not attached, so the refresh then runs
        // synchronously on the calling thread.
        Handler handler = scrollView.getHandler();
        if (handler != null) {
            handler.post(refreshRunnable);
        } else {
            refreshRunnable.run();
        }
    }

    public void loadDetails(SavedConditions condition) {
        // Saved conditions are mapped onto the rows: name to title, enabled to outside RTH, a
        // non-null note to an enabled expiry parsed from that note, and saved to repeatable.
        summaryField.applyValue(condition.getName());
        List<OrderRuleParcel> rules = condition.getConditions();
        for (int i = 0; i < rules.size(); i++) {
            // Conditions are appended after any already in the list, each labelled with its rule's
            // display name.
            conditionsList.addCondition(rules.get(i), rules.get(i).getRule().getDisplayName());
        }
        outsideRthField.applyValue(Boolean.valueOf(condition.isEnabled()));
        if (condition.getNote() != null) {
            expiresSwitch.applyValue(Boolean.valueOf(true));
            expiryField.applyValue(expiryField.toCalendar(condition.getNote()));
        } else {
            expiresSwitch.applyValue(Boolean.valueOf(false));
        }
        repeatableField.applyValue(Boolean.valueOf(condition.isSaved()));
    }

    public void loadState(OrderRulesData details) {
        // Order matters here. The default rules are bound first, while every row is still
        // inactive, and only then are the saved active flags restored on top.
        applyAlertState(details.getDefaultRules());
        boolean selectionFlags[] = details.getSelection();
        if (selectionFlags != null) {
            // Flags are applied by row index, so the array must have at least size() entries in
            // the order produced by getConditionStates.
            for (int i = 0; i < size(); i++) {
                FieldRow f = this.get(i);
                f.setActive(selectionFlags[i]);
                f.onDataChanged();
            }
        }

        List<Integer> ids = details.getIds();
        if (ids != null) {
            // The selected condition indexes are restored after the flags, and the list is
            // notified so it redraws.
            conditionsList.setSelectedIndexes(ids);
            conditionsList.onDataChanged();
        }
        details.refresh();
    }

    public void clearConditionStates() {
        // Every row becomes inactive, so the next applyAlertState rebinds all of them from the
        // model.
        for (Iterator<FieldRow> iter = iterator(); iter.hasNext(); ) {
            FieldRow field = iter.next();
            field.setActive(false);
            field.onDataChanged();
        }
    }

    public void updateFromAlert(AlertInfo model) {
        // Rows are set to show values and cleared of their active state before binding, so the
        // whole form reflects the given alert.
        for (Iterator<FieldRow> iter = iterator(); iter.hasNext(); ) {
            FieldRow field = iter.next();
            field.setValueShown(true);
        }
        clearConditionStates();
        applyAlertState(model);
    }

    public void setScrollVisible(boolean visible) {
        scrollView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public boolean hasActiveCondition() {
        // Returns true as soon as any row, not only condition rows, is marked active.
        for (Iterator<FieldRow> iter = iterator(); iter.hasNext(); )
            if (iter.next().isActive())
                return true;
        return false;
    }

    protected void onConditionChanged(Integer conditionId) {
        // Override in subclass if needed
    }

    private String getBindingText() {
        // Describes the first condition through AlertInfo.describeCondition, and returns an empty
        // string when the list is null or empty.
        ObjectVector conditions = conditionsList.getConditionValues();
        return conditions != null && !conditions.isEmpty() ?
               AlertInfo.describeCondition((AlertInfo.AlertCondition)conditions.get(0), true) : "";
    }

    private abstract class SwitchFormRow extends SwitchParamItem {
        /**
         * Switch rows share the same layout ids and fieldChangeListener. Only the label, the row
         * container and whether the separator is visible differ between them.
         */
        public SwitchFormRow(int labelId, ActivityViewProvider vp, int rowId, boolean showSeparator) {
            super(vp, rowId, AppResources.ViewIds.holder, AppResources.ViewIds.SwitchOnOff, AppResources.ViewIds.TextViewOnOffLabel, fieldChangeListener);
            getLabelView().setText(labelId);
            ViewUtils.setVisible(getRowView().findViewById(AppResources.ViewIds.separator), showSeparator);
        }
        protected void setValue(Boolean boolean1) {
        }
        @Override
        protected void updateDisplay(Object displayValue) {
            // A bound display value is passed to setValue, so subclasses that override setValue
            // receive it as a Boolean.
            setValue((Boolean)displayValue);
        }
    }
}
