/*
 * Hosts the combo builder screen, whose content is a web page driven by WebAppComboFragment.
 * createIntent packs the underlying contract into intent extras. onCreateContent reads the symbol
 * and exchange back to fill the title header, and hides whichever of them is blank.
 * createWebFragment hands the same extras to the fragment as its arguments, and the fragment
 * builds the subscription from them. On phones the screen is held in portrait.
 */
package atws.activity.combo.webapp;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.LogUtils;

import atws.activity.base.ActionTargetProvider;
import atws.activity.base.DialogFragmentHost;
import atws.activity.webdrv.WebDrivenActivity;
import atws.activity.webdrv.WebDrivenFragment;
import atws.app.R;
import atws.helper.ActivityUtils;
import atws.shared.activity.optionchain.OptionChainUtils;
import atws.shared.util.ViewUtils;

public class WebAppComboActivity<T extends WebAppComboSubscription> extends WebDrivenActivity<T> {

    /**
     * Actions raised on this screen report SEND_ACTION_TO_WEB_APP as their target, so they are
     * directed at the web content.
     */
    @Override
    public ActionTargetProvider.ActionTarget getAction() {
        return ActionTargetProvider.ActionTarget.SEND_ACTION_TO_WEB_APP;
    }

    /**
     * The extra keys written here must match the keys read back in onCreateContent and in
     * WebAppComboFragment.createSubscription, or the header and handshake get nulls.
     */
    public static Intent createIntent(Context context, String underlyingConid, String underlyingName,
            String underlyingSecType, String underlyingexchange, String secType,
            boolean useSelectContractMode) {

        // Two sec types travel separately. underlyingSecType goes under "underlying.secType" and
        // describes the underlying, while secType goes under "atws.activity.secType" and is the
        // type used later for non-combo contracts.
        Intent result = new Intent();
        result.putExtra("atws.activity.conid", underlyingConid);
        result.putExtra("atws.activity.symbol", underlyingName);
        result.putExtra("atws.activity.underlying.secType", underlyingSecType);
        result.putExtra("atws.activity.secType", secType);
        result.putExtra("atws.activity.exchange", underlyingexchange);
        // The select-contract flag is stored as a boolean extra and passes to the fragment along
        // with the rest of the bundle.
        result.putExtra("atws.selectcontract.target.activity", useSelectContractMode);
        // An explicit class target means the intent always opens this activity.
        result.setClass(context, WebAppComboActivity.class);

        return result;
    }

    @Override
    protected void openQueryContract() {
        // Contract lookup opens the option-chain select-contract screen instead of a generic
        // search.
        startActivity(OptionChainUtils.createSelectContractIntent(this));
    }

    @Override
    protected void onCreateContent(Bundle savedInstanceState) {
        super.onCreateContent(savedInstanceState);

        // Only phones are pinned to sensor portrait, and tablets keep free rotation.
        if (!ViewUtils.isTablet(this)) {
            ActivityUtils.requestOrientation(this, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        Intent intent = getIntent();
        // Each step is null-guarded. An intent without extras leaves symbol and exchange null, so
        // both header fields end up GONE rather than failing.
        Bundle param = (intent != null) ? intent.getExtras() : null;
        String symbol = (param != null) ? param.getString("atws.activity.symbol") : null;
        String underlyingExchange = (param != null) ? param.getString("atws.activity.exchange") : null;

        // The layout must contain header_label with symbol and exchange children, because these
        // lookups are not null-checked.
        View header = findViewById(R.id.header_label);
        TextView exchangeHeaderField = (TextView) header.findViewById(R.id.exchange);
        TextView symbolHeaderField = (TextView) header.findViewById(R.id.symbol);

        // A blank value is set to GONE rather than INVISIBLE, so the header collapses instead of
        // leaving an empty gap.
        if (LogUtils.hasText(symbol)) {
            symbolHeaderField.setVisibility(View.VISIBLE);
            // The "SYMBOL" and "EXCHANGE" labels give screen readers context for the bare value.
            ViewUtils.setAccessibilityText(symbolHeaderField, symbol, "SYMBOL");
            symbolHeaderField.setText(symbol);
        } else {
            symbolHeaderField.setVisibility(View.GONE);
        }

        if (LogUtils.hasText(underlyingExchange)) {
            exchangeHeaderField.setVisibility(View.VISIBLE);
            ViewUtils.setAccessibilityText(exchangeHeaderField, underlyingExchange, "EXCHANGE");
            exchangeHeaderField.setText(underlyingExchange);
        } else {
            exchangeHeaderField.setVisibility(View.GONE);
        }
    }

    @Override
    protected int getTitleLayoutId() {
        return R.layout.window_title_combo_builder_in_web_app;
    }

    @Override
    protected WebDrivenFragment createWebFragment() {
        WebDrivenFragment fragment = new WebAppComboFragment();
        // The activity's extras become the fragment arguments, and
        // WebAppComboFragment.createSubscription reads the contract from them. Unlike
        // onCreateContent, this line does not check the intent for null.
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }

    /** No base hook asks this; the combo screen itself needs no login of its own. */
    public boolean isLoginRequired() {
        return false;
    }
}
