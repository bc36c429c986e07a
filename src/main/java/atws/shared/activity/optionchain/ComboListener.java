/*
 * Fills the combo header with the underlying symbol and the contract's listing exchange, and keeps
 * the exchange text current from market-data updates. The constructor registers this object, with
 * three fixed columns, as the presenter's primary state holder only when none exists yet. Updates
 * are applied through the host's runOnUi. Clicks clear the selected legs through the host, and the
 * header takes no taps while the combo is edited.
 */
package atws.shared.activity.optionchain;

import android.view.View;
import android.widget.TextView;

import app.LogUtils;

import atws.shared.AppResources;
import atws.shared.state.StateHolder;
import atws.shared.state.StateListener;
import atws.shared.util.ViewUtils;

import contract.ContractDetails;

import marketdata.ColumnIds;
import marketdata.Flags;

import pricing.MarketRecord;

/**
 * Shows the underlying symbol and its listing exchange in the combo header.
 */
public class ComboListener implements View.OnClickListener, StateListener {
    private final TextView exchangeText;
    private final ActivityHost activity;
    private final View header;

    /**
     * The three market-data columns requested with the primary holder.
     */
    private static final Flags columns = new Flags(ColumnIds.FIELD_19, ColumnIds.FIELD_18, ColumnIds.FIELD_14);

    public void setEnabled(boolean enabled) {
    }

    public ComboListener(ActivityHost activity, View header, MarketRecord stockRecord, String underlying) {
        this.activity = activity;
        this.header = header.findViewById(AppResources.ViewIds.header_label);

        this.exchangeText = (TextView) this.header.findViewById(AppResources.ViewIds.exchange);
        TextView symbol = (TextView) this.header.findViewById(AppResources.ViewIds.symbol);
        ViewUtils.setLabeledText(symbol, underlying, "SYMBOL");

        symbol.setText(underlying);
        ContractDetails cd = stockRecord.getContractDetails();
        // Missing contract details leave the exchange empty.
        String exchange = cd == null ? "" : cd.getListingExchange();
        ViewUtils.setLabeledText(exchangeText, exchange, "EXCHANGE");
        exchangeText.setText(exchange);

        ComboPresenter presenter = this.activity.getPresenter();
        setEnabled(presenter.isStockLegEnabled());

        // An existing primary holder is kept, so a second header does not replace it.
        if (presenter.getPrimaryHolder() == null) {
            presenter.registerPrimary(new StateHolder(this, columns));
        }


    }

    /** While the combo is edited the header does not take taps. */
    public void onEditStateChanged(boolean isEdit) {
        header.setEnabled(!isEdit);
    }

    @Override
    public void onClick(View v) {
        activity.clearSelection();
    }

    @Override
    public void onStateChanged(final MarketRecord record) {
        // The text view is updated on the UI thread through the host.
        activity.runOnUi(new Runnable() {
            @Override
            public void run() {
                ContractDetails cd = record.getContractDetails();
                // A null listing exchange becomes empty text through orEmpty.
                String exchange = cd == null ? "" : LogUtils.orEmpty(cd.getListingExchange());
                exchangeText.setText(exchange);
            }
        });
    }
}
