package atws.activity.alerts;

import android.app.Activity;
import android.os.Bundle;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import atws.activity.base.BaseActivity;
import atws.app.R;
import atws.shared.activity.alerts.AlertFormView;
import atws.shared.activity.alerts.AlertHost;
import atws.shared.activity.alerts.ConditionEditor;
import atws.shared.activity.options.ContractSelection;

import pricing.Price;
import pricing.PriceRule;

/**
 * Editor of one alert condition (price of a contract, underlying filter, days to expiry or a
 * time). The condition built is returned to the alert screen as the activity result.
 */
public class ConditionEditActivity extends BaseActivity implements AlertHost, AlertFormView {
    private ConditionEditor editor;
    private String conidEx;
    private String contractDescription;

    @Override
    protected void onCreateContent(Bundle savedInstanceState) {
        setContentView(R.layout.condition_edit);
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

    @Override
    public void refreshAlert() {
        editor.showVisibleFields();
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    /**
     * @return the price typed for the condition, zero when none or not a number.
     */
    @Override
    public Price getAlertManager() {
        double value = 0;
        try {
            value = Double.parseDouble(((EditText) findViewById(R.id.condition_price)).getText().toString().trim());
        } catch (NumberFormatException e) {
            // no valid price typed: zero, which the editor rejects
        }
        return PriceRule.defaultRule().toPrice(value);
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
