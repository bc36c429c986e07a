/*
 * Fills and reads the form for one alert condition on a host screen, with a layout that depends on
 * the condition's report type. initForm must run first: it reads the condition, index, logic bind
 * and edit flag from the intent and fills spinners, text fields and the date picker from any
 * existing condition. showVisibleFields then reveals the views for that type, or for account PnL
 * opens contract selection, whose result comes back through handleActivityResult. getResultIntent
 * validates the form and packs a rebuilt condition for the caller, and isConditionChanged compares
 * the form with the condition it was opened with.
 */
package atws.shared.activity.alerts;

import alerts.AlertInfo;
import alerts.AlertInfo.AlertCondition;
import alerts.ContractFilter;
import alerts.MtaReportType;
import alerts.TriggerMethod;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import app.LogUtils;
import atws.shared.AppResources;
import atws.shared.AppResources.LayoutIds;
import atws.shared.AppResources.ViewIds;
import atws.shared.activity.options.ContractSelection;
import atws.shared.activity.orderentry.FieldRow;
import atws.shared.lang.ResourceLookup;
import atws.shared.app2.ComponentLocator;
import app.i18n.AppStrings;
import contract.SecType;

import java.text.ParseException;
import java.util.Calendar;

public class ConditionEditor {

    protected final AlertHost host;

    /**
     * View groups per type: contract ids for ACCOUNT_PNL, underlying for PRICE, operator for
     * EXPIRY, time for MARGIN; showVisibleFields makes one group visible.
     */
    private static final int[] contractViewIds = new int[] { AppResources.ViewIds.contract_holder, AppResources.ViewIds.method_holder,
            AppResources.ViewIds.operator_holder, AppResources.ViewIds.price_holder };

    private static final int []underlyingViewIds = new int[] { AppResources.ViewIds.underlying_holder, AppResources.ViewIds.exchange_holder,
            AppResources.ViewIds.type_holder };

    private static final int []operatorViewIds = new int[] { AppResources.ViewIds.operator_holder, AppResources.ViewIds.percent_holder };

    private static final int []timeViewIds = new int[] { AppResources.ViewIds.time_holder };

    /**
     * Spinner order matters: index 0 is ">=" and index 1 is "<=", which initForm picks by position
     * for new EXPIRY conditions.
     */
    private static final String[] operatorValues = new String[] { ">=", "<=" };

    /**
     * Null when creating a new condition; every "existing condition" branch checks for this.
     */
    protected OrderRuleParcel conditionHolder;

    /**
     * Echoed back in the result intent so the caller can put the edited condition at the same
     * place; -1 when the extra is absent.
     */
    private int conditionIndex;
    private String logicBind;
    private boolean editMode;
    protected alerts.MtaReportType conditionType;

    protected AlertFormView contractView;

    private EditText underlyingEdit;

    private EditText exchangeEdit;

    private DateTimeEditor dateTimePicker;

    public ConditionEditor(AlertHost host) {
        this.host = host;
    }

    /**
     * An existing condition decides the type and logic bind; only without one are the
     * CONDITION_TYPE and LOGIC_BIND extras used, with the type defaulting to ACCOUNT_PNL.
     */
    public void initForm(Bundle savedInstanceState) {
        contractView = host.getAlertView();

        Intent intent = getIntent();
        conditionHolder = intent.getParcelableExtra("CONDITION_PARCELABLE");
        conditionIndex = intent.getIntExtra("CONDITION_INDEX", -1); // -1 = invalid index
        int conditionTypeId = conditionHolder != null ? conditionHolder.getRule().getType() :
                intent.getIntExtra("CONDITION_TYPE", MtaReportType.ACCOUNT_PNL.getId());
        conditionType = MtaReportType.fromId(conditionTypeId);
        logicBind = conditionHolder != null ? conditionHolder.getRule().getLogicBind() : intent.getStringExtra("LOGIC_BIND");
        editMode = intent.getBooleanExtra("EDIT_MODE", false);

        host.showMessage(conditionType.getDisplayName());

        // The host is marked busy only for ACCOUNT_PNL conditions.
        host.setBusy(conditionType == MtaReportType.ACCOUNT_PNL);

        if (conditionType == MtaReportType.ACCOUNT_PNL && conditionHolder != null) {
            AlertInfo.AlertCondition alertCondition = conditionHolder.getRule();
            contractView.addCondition(alertCondition.getConidEx(), alertCondition.getContractDescription(), alertCondition.getValue());
        }

        if (conditionType == MtaReportType.EXPIRY && conditionHolder != null) {
            // An existing EXPIRY condition stores an integer in its value, so a non-numeric value
            // would make parseInt throw here.
            int index = Integer.parseInt(conditionHolder.getRule().getValue());
            contractView.setTitleResource(index);
        }

        ArrayAdapter<TriggerMethod> methodAdapter = new ArrayAdapter<TriggerMethod>(getActivity(),
                android.R.layout.simple_spinner_item, TriggerMethod.values());
        methodAdapter.setDropDownViewResource(LayoutIds.support_simple_spinner_dropdown_item);
        Spinner methodSpinner = (Spinner) findViewById(ViewIds.spinner_method);
        methodSpinner.setAdapter(methodAdapter);
        if (conditionType == MtaReportType.ACCOUNT_PNL && conditionHolder != null) {
            methodSpinner.setSelection(methodAdapter.getPosition(TriggerMethod.fromCode(conditionHolder.getRule().getTriggerMethod())));
        }
        // In edit mode the method and operator spinners stay disabled, so only the value can
        // change.
        methodSpinner.setEnabled(!editMode);

        ArrayAdapter<String> operatorAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item,
                operatorValues);
        operatorAdapter.setDropDownViewResource(LayoutIds.support_simple_spinner_dropdown_item);
        Spinner operatorSpinner = (Spinner) findViewById(ViewIds.spinner_operator);
        operatorSpinner.setAdapter(operatorAdapter);
        // Existing ACCOUNT_PNL and EXPIRY conditions restore their operator; a new EXPIRY defaults
        // to position 1, which is "<=".
        if ((conditionType == MtaReportType.ACCOUNT_PNL || conditionType == MtaReportType.EXPIRY) && conditionHolder != null) {
            operatorSpinner.setSelection(operatorAdapter.getPosition(conditionHolder.getRule().getOperator()));
        } else if (conditionType == MtaReportType.EXPIRY) {
            operatorSpinner.setSelection(1);
        }
        operatorSpinner.setEnabled(!editMode);

        ArrayAdapter<ContractFilter> typeAdapter = new ArrayAdapter<ContractFilter>(getActivity(),
                android.R.layout.simple_spinner_item, ContractFilter.values());
        typeAdapter.setDropDownViewResource(LayoutIds.support_simple_spinner_dropdown_item);
        Spinner typeSpinner = (Spinner) findViewById(ViewIds.spinner_type);
        typeSpinner.setAdapter(typeAdapter);

        underlyingEdit = (EditText) findViewById(ViewIds.edit_underlying);
        underlyingEdit.setHint(AppStrings.translate(AppStrings.ANY_WATERMARK));
        exchangeEdit = (EditText) findViewById(ViewIds.edit_exchange);
        exchangeEdit.setHint(AppStrings.translate(AppStrings.ANY_WATERMARK));
        if (conditionType == MtaReportType.PRICE && conditionHolder != null) {
            AlertCondition condition = conditionHolder.getRule();
            typeSpinner.setSelection(typeAdapter.getPosition(ContractFilter.fromLabel(condition.getValue())));
            String conidex = condition.getConidEx();
            // Stored conidEx has the form "underlying@exchange" and must contain "@"; "*" parts
            // become empty text, so "*@NYSE" fills underlying "" and exchange "NYSE".
            int index = conidex.indexOf("@");
            underlyingEdit.setText(asteriskToEmpty(conidex.substring(0, index)));
            exchangeEdit.setText(asteriskToEmpty(conidex.substring(index + 1)));
        }

        dateTimePicker = new DateTimeSelector(getActivity(), findViewById(ViewIds.time_holder), ViewIds.button_date,
                        ViewIds.button_time);
        // Only MARGIN uses the date picker. Saved state wins over the stored condition, and a
        // brand-new condition starts at the current time plus one day.
        if (conditionType == MtaReportType.MARGIN) {
            if (savedInstanceState != null) {
                String dateTime = savedInstanceState.getString("conditionDateTime");
                if (dateTime != null) {
                    Calendar cal = Calendar.getInstance();
                    try {
                        // If the saved text does not parse, the exception is swallowed and the
                        // picker keeps its earlier value.
                        cal.setTime(DateTimeEditor.storageFormat.parse(dateTime));
                        dateTimePicker.setCalendar(cal);
                    } catch (ParseException e) { }
                }
            } else if (conditionHolder != null) {
                Calendar calendar = DateTimeEditor.parseCalendar(conditionHolder.getRule().getValue());
                dateTimePicker.setCalendar(calendar);
            } else {
                Calendar cal = Calendar.getInstance();
                cal.add(Calendar.DATE, 1);
                dateTimePicker.setCalendar(cal);
            }
        }

    }

    protected Intent createSelectContractIntent() {
        return new Intent(getActivity(), ComponentLocator.getScreenRouter().getSelectContractActivityClass());
    }

    protected void startForResult(Intent intent, int requestCode) {
        getActivity().startActivityForResult(intent, requestCode);
    }

    /**
     * Only ACCOUNT_PNL with a zero alert-manager value fails; on failure the contract view's name
     * is set to the invalid-price text.
     */
    private boolean validatePrice() {
        boolean result = true;
        if (conditionType == MtaReportType.ACCOUNT_PNL && host.getAlertManager().doubleValue() == 0) {
            result = false;
        }
        if (!result) {
            contractView.setName(ResourceLookup.getString(AppResources.StringRes.INVALID_PRICE));
        }
        return result;
    }

    /**
     * ids starts empty, so types other than the four handled make no view visible.
     */
    public void showVisibleFields() {
        int[] ids = new int[0];
        if (conditionType == MtaReportType.EXPIRY) {
            ids = operatorViewIds;
        } else if (conditionType == MtaReportType.ACCOUNT_PNL) {
            // With no contract chosen yet, nothing is shown and the contract selector opens
            // instead; its result later comes through handleActivityResult.
            if (contractView.getName() == null)
                openContractSelector();
            else {
                ids = contractViewIds;
                Button chooseContractBtn = (Button) findViewById(ViewIds.button_contract);
                chooseContractBtn.setEnabled(!editMode);
                // The click listener is attached only outside edit mode, matching the disabled
                // button.
                if (!editMode)
                    chooseContractBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openContractSelector();
                        }
                    });
                chooseContractBtn.setText(contractView.getEmail());
            }
        } else if (conditionType == MtaReportType.PRICE) {
            ids = underlyingViewIds;
        } else if (conditionType == MtaReportType.MARGIN) {
            ids = timeViewIds;
        }
        for (int id : ids) {
            findViewById(id).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Request code 1 is the one openContractSelector uses. A result without a ContractSelection,
     * or a cancel, finishes the screen if no contract is chosen yet.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1 && resultCode == getActivity().RESULT_OK && data != null) {
            Bundle extras = data.getExtras();
            ContractSelection contractSelection = null;
            if (extras != null) {
                contractSelection = extras.getParcelable("atws.contractdetails.data");
            }
            if (contractSelection != null) {
                contractView.setAlertData(contractSelection);
            } else {
                checkContractSelected();
            }
        } else if (requestCode == 1 && resultCode == getActivity().RESULT_CANCELED) {
            checkContractSelected();
        }
    }

    public void checkContractSelected() {
        if (contractView.getName() == null) finishActivity();
    }

    /**
     * Skipped while the activity is finishing, so no selector starts on a closing screen.
     */
    private void openContractSelector() {
        if (getActivity().isFinishing())
            return;
        Intent intent = createSelectContractIntent();
        intent.putExtra("atws.form.selectcontract.returnToParent", true);
        // Passes a one-element sec type filter holding the BAG code to the contract selection
        // screen.
        intent.putExtra("atws.form.selectcontract.secTypeFilter", new String[] {SecType.BAG.getCode()});
        startForResult(intent, 1);
    }

    /**
     * A new condition always counts as changed. For an existing one, the fields compared depend on
     * the stored rule's type, and an unknown type also counts as changed.
     */
    public boolean isConditionChanged() {
        boolean result = true;
        if (conditionHolder != null) {
            AlertCondition condition = conditionHolder.getRule();
            int type = condition.getType();
            if (type == alerts.MtaReportType.ACCOUNT_PNL.getId()) {
                result =
                        !LogUtils.areEqual(
                                condition.getConidEx(), contractView.getName()) ||
                                !LogUtils.areEqual(
                                        condition.getTriggerMethod(),
                                        getSelectedMethod().getCode()) ||
                                !LogUtils.areEqual(
                                        condition.getOperator(),
                                        getSelectedOperator()) ||
                                !LogUtils.areEqual(
                                        condition.getValue(),
                                        host.getAlertManager().toString());
            } else if (type == alerts.MtaReportType.PRICE.getId()) {
                result = !LogUtils.areEqual(
                        condition.getConidEx(),
                        getUnderlyingExchange()) ||
                        !LogUtils.areEqual(
                                condition.getValue(),
                                getSelectedType().getTypeCode());
            } else if (type == alerts.MtaReportType.EXPIRY.getId()) {
                result = !LogUtils.areEqual(
                        condition.getOperator(),
                        getSelectedOperator()) ||
                        !LogUtils.areEqual(
                                condition.getValue(),
                                String.valueOf(
                                        host.getRequestCode()));
            } else if (type == alerts.MtaReportType.MARGIN.getId()) {
                // MARGIN compares the picker's display text with the stored value.
                result = !LogUtils.areEqual(condition.getValue(), getDateTimeText());
            }
        }
        return result;
    }

    /**
     * Builds a fresh condition from the form rather than editing the held one; fields a type does
     * not set stay at the defaults given here.
     */
    private OrderRuleParcel buildCondition() {
        AlertCondition condition = new AlertCondition();
        condition.setType(conditionType.getId());
        condition.setTriggerMethod(TriggerMethod.UNSET.getCode());
        // Fixed here; the caller gets the real bind separately in the result intent.
        condition.setLogicBind("n");
        if (conditionType == MtaReportType.EXPIRY) {
            condition.setOperator(getSelectedOperator());
            condition.setValue(String.valueOf(host.getRequestCode()));
        } else if (conditionType == MtaReportType.ACCOUNT_PNL) {
            condition.setConidEx(contractView.getName());
            condition.setContractDescription(contractView.getEmail());
            condition.setOperator(getSelectedOperator());
            condition.setTriggerMethod(getSelectedMethod().getCode());
            condition.setValue(host.getAlertManager().toString());
        } else if (conditionType == MtaReportType.PRICE) {
            condition.setConidEx(getUnderlyingExchange());
            condition.setValue(getSelectedType().getTypeCode());
        } else if (conditionType == MtaReportType.MARGIN) {
            // MARGIN has no operator spinner, so ">=" is always stored.
            condition.setOperator(">=");
            condition.setValue(getDateTimeText());
        }
        return new OrderRuleParcel(condition);
    }

    /**
     * Trims the text and maps blank to "*", the inverse of asteriskToEmpty; "  " gives "*".
     */
    private static String emptyToAsterisk(String text) {
        text = text.trim();
        return text == null || text.equals("") ? "*" : text;
    }

    private static String asteriskToEmpty(String text) {
        text = text.trim();
        return text == null || text.equals("*") ? "" : text;
    }

    protected ContractFilter getSelectedType() {
        return ((ContractFilter) ((Spinner) findViewById(ViewIds.spinner_type)).getSelectedItem());
    }

    protected String getSelectedOperator() {
        return (String) ((Spinner) findViewById(ViewIds.spinner_operator)).getSelectedItem();
    }

    protected TriggerMethod getSelectedMethod() {
        return (TriggerMethod) ((Spinner) findViewById(ViewIds.spinner_method)).getSelectedItem();
    }

    protected String getUnderlyingExchange() {
        return emptyToAsterisk(underlyingEdit.getText().toString()) + "@" + emptyToAsterisk(exchangeEdit.getText().toString());
    }

    protected String getDateTimeText() {
        return dateTimePicker.getDisplayText();
    }

    protected Activity getActivity() {
        return host.getActivity();
    }

    protected void finishActivity() {
        getActivity().finish();
    }

    private Intent getIntent() {
        return host.getIntent();
    }

    /**
     * Returns null when validatePrice fails, so callers must check before delivering the result.
     */
    public Intent getResultIntent() {
        Intent intent = null;
        if (validatePrice()) {
            intent = new Intent();
            intent.putExtra("atws.activity.alerts.Condition", buildCondition());
            intent.putExtra("atws.activity.alerts.ConditionBind", logicBind);
            intent.putExtra("atws.activity.alerts.ConditionIndex", conditionIndex);
        }
        return intent;
    }

    public View findViewById(int id) {
        return host.findViewById(id);
    }

    /**
     * Stored under the key initForm reads back for MARGIN conditions after recreation.
     */
    public void saveState(Bundle savedInstanceState) {
        String dateTime = getDateTimeText();
        if (dateTime != null) {
            savedInstanceState.putString("conditionDateTime", dateTime);
        }
    }

    /**
     * Date editor with a no-op change listener, passing Integer.MAX_VALUE as the editor's int
     * setting.
     */
    private class DateTimeSelector extends DateTimeEditor {
        public DateTimeSelector(Activity host, View holder, int dateButton, int timeButton) {
            super(host, holder, dateButton, timeButton, Integer.MAX_VALUE, new FieldRow.Listener() {
                @Override
                public void onChanged(Object prev, Object curr) {}
            });
        }
    }

}
