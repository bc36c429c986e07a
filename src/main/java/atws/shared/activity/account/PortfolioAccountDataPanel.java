/*
 * Fills a block of account value cells, each found by a view id and keyed by a value key held in
 * StatusCode's message, which the code calls a conid. buildFields makes two lists. The portfolio
 * list has six base cells, the P&L cell when allowed, net liquidation, and three delta/theta/vega
 * cells when that preference is on. The account list has only P&L when allowed and net
 * liquidation. The static label arrays returned by getConids hold each list's keys.
 * setPortfolioVisible picks a list by preference and rebinds cellsByConid to it; updateValue then
 * writes incoming values into the matching cell.
 */
package atws.shared.activity.account;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import app.LogUtils;
import app.ObjectVector;
import app.allocation.AccountAllocationUpdater;
import atws.shared.AppResources;
import atws.shared.app2.ComponentLocator;
import atws.shared.lang.ResourceLookup;
import atws.shared.persistent.AppPreferences;
import atws.shared.ui.component.AccountChoicerView;
import atws.shared.util.ViewUtils;
import com.connection.util.StatusCode;
import pricing.TradingControl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PortfolioAccountDataPanel {
    private final static String[] EMPTY_STRINGS = new String[]{};

    /**
     * Static, so the last panel to build its fields sets what getConids returns for every caller.
     */
    private static String[] portfolioLabels;
    private static String[] accountLabels;

    private List<StatusCode> portfolioFields;

    private List<StatusCode> accountFields;

    /**
     * Maps each key of the bound list to its cell; bindCells rebuilds it from scratch, so keys of
     * the other list are absent.
     */
    private final HashMap<String, AccountDataRowView> cellsByConid = new HashMap<String, AccountDataRowView>();

    private final View portfolioAccountData;

    private View rootView;

    private TextView netLiqLabel;
    private TextView exLiqLabel;
    private TextView mntMgnLabel;
    private TextView smaLabel;
    private TextView buyPowerLabel;
    private TextView unrealizedLabel;
    private TextView realizedLabel;
    private TextView plLabel;
    private final View thetaContainer;
    private final TextView spxDeltaLabel;
    private final TextView thetaLabel;
    private final TextView vegaLabel;
    private final PendingAccountDisclaimer summaryController;

    public PortfolioAccountDataPanel(View root, AccountChoicerView choicer) {
        buildFields();
        portfolioAccountData = root.findViewById(AppResources.ViewIds.portfolio_account_data);
        rootView = root;
        // Net liquidation and P&L labels are looked up from the root, not the portfolio block,
        // because both field lists include those cells.
        netLiqLabel = (TextView) root.findViewById(AppResources.ViewIds.acc_data_20).findViewById(AppResources.ViewIds.label_fixed);

        exLiqLabel = (TextView) portfolioAccountData.findViewById(AppResources.ViewIds.acc_data_22).findViewById(AppResources.ViewIds.label_fixed);
        mntMgnLabel = (TextView) portfolioAccountData.findViewById(AppResources.ViewIds.acc_data_21).findViewById(AppResources.ViewIds.label_fixed);
        smaLabel = (TextView) portfolioAccountData.findViewById(AppResources.ViewIds.acc_data_23).findViewById(AppResources.ViewIds.label_fixed);

        buyPowerLabel = (TextView) portfolioAccountData.findViewById(AppResources.ViewIds.acc_data_11).findViewById(AppResources.ViewIds.label_fixed);
        unrealizedLabel = (TextView) portfolioAccountData.findViewById(AppResources.ViewIds.acc_data_24).findViewById(AppResources.ViewIds.label_fixed);
        realizedLabel = (TextView) portfolioAccountData.findViewById(AppResources.ViewIds.acc_data_25).findViewById(AppResources.ViewIds.label_fixed);
        plLabel = (TextView) root.findViewById(AppResources.ViewIds.acc_data_26).findViewById(AppResources.ViewIds.label_fixed);

        thetaContainer = portfolioAccountData.findViewById(AppResources.ViewIds.delta_theta_container);
        spxDeltaLabel = (TextView) portfolioAccountData.findViewById(AppResources.ViewIds.acc_data_30).findViewById(AppResources.ViewIds.label_fixed);
        thetaLabel = (TextView) portfolioAccountData.findViewById(AppResources.ViewIds.acc_data_31).findViewById(AppResources.ViewIds.label_fixed);
        vegaLabel = (TextView) portfolioAccountData.findViewById(AppResources.ViewIds.acc_data_32).findViewById(AppResources.ViewIds.label_fixed);

        // The preference decides which list is bound first; refresh(false) then only sets the
        // greeks container's visibility.
        setPortfolioVisible(usePortfolioFields());
        refresh(false);

        // create returns a subclass that also shows the portfolio disclaimer for a pending
        // account.
        summaryController = PendingAccountDisclaimer.create(root, choicer);
    }

    private void buildPortfolioFields() {
        // extractConids keeps this order, so getConids lists the keys in it.
        portfolioFields = new ObjectVector(new StatusCode[]{
                new StatusCode(AppResources.ViewIds.acc_data_21, AccountAllocationUpdater.ACCOUNT_KEY_21),
                new StatusCode(AppResources.ViewIds.acc_data_22, AccountAllocationUpdater.ACCOUNT_KEY_22),
                new StatusCode(AppResources.ViewIds.acc_data_23, AccountAllocationUpdater.ACCOUNT_KEY_23),
                new StatusCode(AppResources.ViewIds.acc_data_11, AccountAllocationUpdater.ACCOUNT_KEY_11),
                new StatusCode(AppResources.ViewIds.acc_data_24, AccountAllocationUpdater.ACCOUNT_KEY_24),
                new StatusCode(AppResources.ViewIds.acc_data_25, AccountAllocationUpdater.ACCOUNT_KEY_25)
        });
    }

    private void buildFields() {
        buildPortfolioFields();
        // Example: with portfolio enabled, read-only allowed and delta/theta on, the list ends
        // with P&L, net liquidation and the three greeks cells, eleven entries in all; with the
        // P&L condition false and delta/theta off it has seven.
        addAccountFields(portfolioFields);
        if (AppPreferences.INSTANCE.isPortfolioShowDeltaTheta2()) {
            portfolioFields.add(new StatusCode(AppResources.ViewIds.acc_data_30, AccountAllocationUpdater.ACCOUNT_KEY_30));
            portfolioFields.add(new StatusCode(AppResources.ViewIds.acc_data_31, AccountAllocationUpdater.ACCOUNT_KEY_31));
            portfolioFields.add(new StatusCode(AppResources.ViewIds.acc_data_32, AccountAllocationUpdater.ACCOUNT_KEY_32));
        }
        portfolioLabels = extractConids(portfolioFields);

        // Always ends with the net liquidation cell, preceded by P&L when allowed.
        accountFields = new ArrayList<StatusCode>();
        addAccountFields(accountFields);
        accountLabels = extractConids(accountFields);
    }

    private String[] extractConids(List<StatusCode> fields) {
        String[] result = new String[fields.size()];
        for (int i = 0; i < fields.size(); i++) {
            result[i] = fields.get(i).getMessage();
        }
        return result;
    }

    private void addAccountFields(List<StatusCode> fields) {
        // The P&L cell keeps one view id, but its key depends on whether P&L includes open
        // positions: ACCOUNT_KEY_26 if so, ACCOUNT_KEY_27 otherwise. setPortfolioVisible picks the
        // matching label text.
        if (ComponentLocator.getAppHost().isPortfolioEnabled() && TradingControl.getInstance().getReadOnlyState().isAllowed()) {
            if (AppPreferences.INSTANCE.isPnlIncludeOpenPosition()) {
                fields.add(new StatusCode(AppResources.ViewIds.acc_data_26, AccountAllocationUpdater.ACCOUNT_KEY_26));
            } else {
                fields.add(new StatusCode(AppResources.ViewIds.acc_data_26, AccountAllocationUpdater.ACCOUNT_KEY_27));
            }
        }
        fields.add(new StatusCode(AppResources.ViewIds.acc_data_20, AccountAllocationUpdater.ACCOUNT_KEY_20));
    }

    private void bindCells(List<StatusCode> fields) {
        // Clearing first drops the cells of the list bound before, so updateValue then logs values
        // for those keys as unknown.
        cellsByConid.clear();
        for (int i = 0; i < fields.size(); i++) {
            String conid = fields.get(i).getMessage();
            View cell = rootView.findViewById(fields.get(i).getCode());
            // A missing view is logged and left out of the map, so later values for that key are
            // also logged as unknown.
            if (cell == null) {
                LogUtils.logFailure("Expected view for conid:" + conid + " not found!");
            } else {
                // P&L-type keys get text colored by value; the three greeks keys start hidden and
                // appear only once a value that is not blank arrives.
                boolean profitLoss = LogUtils.isEqual(AccountAllocationUpdater.ACCOUNT_KEY_24, conid) ||
                                     LogUtils.isEqual(AccountAllocationUpdater.ACCOUNT_KEY_25, conid) ||
                                     LogUtils.isEqual(AccountAllocationUpdater.ACCOUNT_KEY_26, conid) ||
                                     LogUtils.isEqual(AccountAllocationUpdater.ACCOUNT_KEY_27, conid);

                boolean optional = LogUtils.isEqual(AccountAllocationUpdater.ACCOUNT_KEY_30, conid) ||
                                     LogUtils.isEqual(AccountAllocationUpdater.ACCOUNT_KEY_31, conid) ||
                                       LogUtils.isEqual(AccountAllocationUpdater.ACCOUNT_KEY_32, conid);

                AccountDataRowView cellView =
                        new AccountDataRowView(cell,
                                profitLoss,
                                optional);
                cellsByConid.put(conid, cellView);
            }
        }
    }

    public void setPortfolioVisible(boolean show) {
        // Without the portfolio block in the layout nothing is bound, and updateValue ignores
        // every value.
        if (portfolioAccountData != null) {
            // The P&L label gets the daily suffix when open positions are excluded, matching the
            // key chosen in addAccountFields.
            if (!AppPreferences.INSTANCE.isPnlIncludeOpenPosition()) {
                plLabel.setText(ResourceLookup.getString(AppResources.StringRes.P_AND_L_PLAIN) + ResourceLookup.getString(AppResources.StringRes.DAILY_PNL_SUFFIX));
            } else {
                plLabel.setText(ResourceLookup.getString(AppResources.StringRes.P_AND_L_PLAIN));
            }
            netLiqLabel.setText(AppResources.StringRes.NETLIQ);
            // Showing the block also resets all its labels; hiding it binds only the account list,
            // so values for portfolio-only keys are reported as unknown.
            if (show) {
                portfolioAccountData.setVisibility(View.VISIBLE);
                exLiqLabel.setText(AppResources.StringRes.EXLIQ);
                mntMgnLabel.setText(AppResources.StringRes.MNTMGN);
                unrealizedLabel.setText(AppResources.StringRes.UNRLZ);
                realizedLabel.setText(AppResources.StringRes.RLZD);
                smaLabel.setText(AppResources.StringRes.SMA);
                buyPowerLabel.setText(AppResources.StringRes.BUYPWR);
                spxDeltaLabel.setText(AppResources.StringRes.SPX_DELTA_LABEL_PORTFOLIO);
                thetaLabel.setText(AppResources.StringRes.THETA_LABEL_PORTFOLIO);
                vegaLabel.setText(AppResources.StringRes.VEGA_LABEL_PORTFOLIO);
                bindCells(portfolioFields);
            } else {
                portfolioAccountData.setVisibility(View.GONE);
                bindCells(accountFields);
            }
        }
    }

    public static String[] getConids() {
        // Reads the preference at call time, so it can differ from the list bound at the last
        // setPortfolioVisible if the preference has changed since.
        return usePortfolioFields() ? portfolioLabels : accountLabels;
    }

    public static boolean usePortfolioFields() {
        return AppPreferences.INSTANCE.isPortfolioShowAccountData();
    }

    public void updateValue(String conid, String label, String value) {
        if (portfolioAccountData != null) {
            AccountDataRowView cellView = cellsByConid.get(conid);
            if (cellView == null) {
                LogUtils.logFailure("Acc unknown conid:" + conid);
            } else {
                cellView.setValues(label, value);
            }
            // Each value may show or hide a greeks cell, so the container is checked again after
            // every update.
            updateThetaVisibility();
        }
    }

    public void refresh(boolean showThetaChanges) {
        updateThetaVisibility();
        // With true, both field lists are rebuilt from the current preferences and the portfolio
        // list is rebound whether or not the block is shown; the container check runs before the
        // rebuild.
        if(showThetaChanges) {
            buildFields();
            bindCells(portfolioFields);
        }
    }

    private void updateThetaVisibility() {
        boolean showDeltaTheta = AppPreferences.INSTANCE.isPortfolioShowDeltaTheta2();
        AccountDataRowView spxDeltaRow = cellsByConid.get(AccountAllocationUpdater.ACCOUNT_KEY_30);
        AccountDataRowView thetaRow = cellsByConid.get(AccountAllocationUpdater.ACCOUNT_KEY_31);
        AccountDataRowView vegaRow = cellsByConid.get(AccountAllocationUpdater.ACCOUNT_KEY_32);

        // Needs the preference on and all three cells bound; the container then shows if at least
        // one cell is visible, and otherwise it is hidden when present.
        if (showDeltaTheta && spxDeltaRow != null && vegaRow != null && thetaRow != null) {
            ViewUtils.setVisible(
                    thetaContainer,
                    spxDeltaRow.isVisible() || thetaRow.isVisible() || vegaRow.isVisible()
            );
        } else if (thetaContainer != null) {
            thetaContainer.setVisibility(View.GONE);
        }
    }

    public void releaseController() {
        summaryController.onRefresh();
    }

    /**
     * Wraps one cell view with its label and data text views; colored cells tint their data by
     * value, and hide-when-empty cells start as GONE.
     */
    private static class AccountDataRowView {
        private Context context;

        private final View view;

        private final TextView labelView;

        private final TextView dataView;

        private final boolean colored;

        private final boolean hideWhenEmpty;

        AccountDataRowView(View label,
                           boolean colored,
                           boolean hideWhenEmpty) {

            this.context = label.getContext();
            this.view = label;
            this.labelView = ViewUtils.findTextView(label, AppResources.ViewIds.label);
            this.dataView = ViewUtils.findTextView(label, AppResources.ViewIds.data);
            this.colored = colored;
            this.hideWhenEmpty = hideWhenEmpty;
            if (this.hideWhenEmpty) {
                this.view.setVisibility(View.GONE);
            }
        }

        void setValues(String label, String data) {
            if (LogUtils.isNotEmpty(label) && labelView != null) {
                // Makes the label end with a colon, so "Net Liq" becomes "Net Liq:"; an empty
                // label keeps the current text.
                labelView.setText(!label.endsWith(":") ? label + ":" : label);
            }
            dataView.setText(data);
            if (colored) {
                dataView.setTextColor(ViewUtils.getValueColor(data, context));
            }
            if (this.hideWhenEmpty) {
                // Blank data makes the cell INVISIBLE rather than GONE, so it keeps its space once
                // it has appeared.
                this.view.setVisibility(LogUtils.isNotBlank(data) ? View.VISIBLE : View.INVISIBLE);
            }
        }

        boolean isVisible() {
            // Only VISIBLE counts, so both the initial GONE and the later INVISIBLE read as
            // hidden.
            return view.getVisibility() == View.VISIBLE;
        }
    }
}
