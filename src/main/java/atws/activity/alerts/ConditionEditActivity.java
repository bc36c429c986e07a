package atws.activity.alerts;

import android.app.Activity;
import android.os.Bundle;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import atws.activity.base.BaseActivity;
import atws.app.AppRegistry;
import atws.app.R;
import atws.shared.activity.alerts.AlertFormView;
import atws.shared.activity.alerts.AlertHost;
import atws.shared.activity.alerts.ConditionEditor;
import atws.shared.activity.alerts.OrderRulesController;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.StatefulActivityBinder;
import atws.shared.activity.options.ContractSelection;

import pricing.Price;
import pricing.PriceRule;

/**
 * Editor of one alert condition (price of a contract, underlying filter, days to expiry or a
 * time). The condition built is returned to the alert screen as the activity result. A price
 * condition's contract has its order rules loaded (OrderRulesController): they give the price's
 * notation, the pre-filled price and the editor's title.
 */
public class ConditionEditActivity extends BaseActivity<ConditionEditActivity.RulesBinder> implements AlertHost, AlertFormView {
    private ConditionEditor editor;
    private String conidEx;
    private String contractDescription;
    private RulesBinder binder;

    /**
     * The screen's binder: keeps the contract's order rules, and their progress and error states,
     * across a recreation of the screen.
     */
    public static class RulesBinder extends StatefulActivityBinder<ConditionEditActivity> {
        private final OrderRulesController rules;

        RulesBinder(BaseSubscription.SubscriptionKey key, AlertHost host) {
            super(key);
            rules = new OrderRulesController(this, host);
            rules.initHandlers();
        }

        @Override
        protected void subscribe() {
        }

        @Override
        protected void unsubscribe() {
        }
    }

    @Override
    public BaseSubscription.SubscriptionKey getActivityState() {
        return AppRegistry.ConditionEditKey;
    }

    @Override
    protected BaseSubscription getDefaultState() {
        if (binder == null) {
            binder = getWindowComponent();
        }
        if (binder == null) {
            binder = new RulesBinder(getActivityState(), this);
        }
        return binder;
    }

    private OrderRulesController rules() {
        getDefaultState();
        return binder.rules;
    }

    @Override
    protected void onCreateContent(Bundle savedInstanceState) {
        setContentView(R.layout.condition_edit);
        rules().setCallback(this);
        editor = new ConditionEditor(this);
        editor.initForm(savedInstanceState);
        editor.showVisibleFields();
        findViewById(R.id.condition_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A condition that does not validate stays on screen with its message shown.
                Intent result = editor.getResultIntent();
                if (result != null) {
                    setResult(RESULT_OK, result);
                    finish();
                }
            }
        });
        findViewById(R.id.condition_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    @Override
    protected void handleActivityResult(int requestCode, int resultCode, Intent data) {
        editor.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onSaveState(Bundle outState) {
        super.onSaveState(outState);
        editor.saveState(outState);
    }

    // AlertHost

    @Override
    public void finishActivity() {
        finish();
    }

    /**
     * The contract's rules have loaded: the title names the contract and the price is pre-filled.
     */
    @Override
    public void refreshAlert() {
        showMessage(rules().getText());
        if (rules().getAmount() != 0) {
            ((EditText) findViewById(R.id.condition_price)).setText(rules().getRulesResult().toPrice(rules().getAmount()).toString());
        }
        editor.showVisibleFields();
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    /**
     * @return the price typed for the condition in the notation of the contract's rules (two
     * decimals until they have loaded), zero when none or not a number.
     */
    @Override
    public Price getAlertManager() {
        PriceRule rule = rules().isLoaded() ? rules().getRulesResult() : PriceRule.defaultRule();
        Price price = rule.parseSilently(((EditText) findViewById(R.id.condition_price)).getText().toString().trim(), true);
        // no valid price typed: zero, which the editor rejects
        return price != null ? price : rule.toPrice(0);
    }

    /**
     * @return the number of days typed for an expiry condition, zero when none.
     */
    @Override
    public int getRequestCode() {
        try {
            return Integer.parseInt(((EditText) findViewById(R.id.condition_days)).getText().toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public AlertFormView getAlertView() {
        return this;
    }

    /**
     * Shows progress while the condition waits for its contract to be chosen.
     */
    @Override
    public void setBusy(boolean value) {
        findViewById(R.id.condition_progress).setVisibility(value && conidEx == null ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showMessage(String text) {
        ((TextView) findViewById(R.id.condition_title)).setText(text);
    }

    // AlertFormView

    @Override
    public void setTitleResource(int days) {
        ((EditText) findViewById(R.id.condition_days)).setText(String.valueOf(days));
    }

    @Override
    public void setAlertData(ContractSelection alertData) {
        conidEx = alertData.conidEx();
        contractDescription = alertData.getDetails().getSymbol();
        rules().updateFrom(alertData);
        findViewById(R.id.condition_progress).setVisibility(View.GONE);
        editor.showVisibleFields();
    }

    /**
     * Shows the text on the form's message line (the editor reports an invalid price this way).
     */
    @Override
    public void setName(String value) {
        TextView message = (TextView) findViewById(R.id.condition_message);
        message.setText(value);
        message.setVisibility(value != null ? View.VISIBLE : View.GONE);
    }

    @Override
    public void addCondition(String conidEx, String description, String value) {
        this.conidEx = conidEx;
        contractDescription = description;
        ((EditText) findViewById(R.id.condition_price)).setText(value);
        rules().init(conidEx, description, value);
    }

    @Override
    public String getName() {
        return conidEx;
    }

    @Override
    public String getEmail() {
        return contractDescription;
    }
}
