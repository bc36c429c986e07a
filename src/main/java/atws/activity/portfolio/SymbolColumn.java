/*
 * Defines the symbol column of the portfolio tables. It sorts with a string comparator and has
 * separate layouts and widths for the plain and partition variants. Its holder fills the symbol, a
 * secondary text line and its colour, and a leg arrow from each bound record.
 */
package atws.activity.portfolio;

import android.view.View;
import android.widget.TextView;

import app.LogUtils;

import atws.app.R;
import atws.shared.persistent.AppPreferences;
import atws.shared.lang.ResourceLookup;
import atws.shared.ui.table.CellHolder;
import atws.shared.ui.table.sorting.ValueComparator;
import atws.shared.util.ViewUtils;
import atws.helper.ActivityUtils;

import contract.SecType;
import app.market.Record;

public class SymbolColumn extends ContractDetailsModel {

    private static final int portfolioSymbolWidth = ResourceLookup.getInteger(R.integer.portfolio_symbol_width_port);
    private static final int partitionPortfolioSymbolWidth = ResourceLookup.getInteger(R.integer.partition_portfolio_symbol_width_port);

    public SymbolColumn() {
        // The default variant uses key "p.sy", the portfolio width, and the new header and value
        // layouts.
        this("p.sy", portfolioSymbolWidth, R.layout.symbol_header_cell_new, R.layout.contract_and_addinfo_new);
    }

    private SymbolColumn(String sortField, int width, int labelId, int valueId) {
        super(sortField, width, labelId, valueId);
        // Sorting compares cell values as strings.
        setSortOption(ValueComparator.stringComparator);
    }

    @Override
    public CellHolder createHolder(View view) {
        return new SymbolViewHolder(view);
    }

    public static SymbolColumn createPartitionSymbolColumn() {
        return new SymbolColumn("pp.sy", partitionPortfolioSymbolWidth, R.layout.partition_symbol_header_cell, R.layout.partition_contract_and_addinfo);
    }

    private static class SymbolViewHolder extends ContractDetailsModel.ContractDetailsViewHolder {

        private final View legArrowView;
        private final int lightTextColor;

        SymbolViewHolder(View itemView) {
            super(itemView);
            legArrowView = itemView.findViewById(R.id.leg_arrow);
            lightTextColor = ViewUtils.getThemeColor(itemView, R.attr.light_text);
        }

        private final int grayColor = ResourceLookup.getColor(R.color.GRAY);

        @Override protected void onBindPosition(Record row) {
            SecType contract = row.getContract();
            // Forex rows show an empty symbol, and a null symbol also becomes empty, so setSymbol
            // never receives null.
            String symbolText = (contract == SecType.FOREX) ? "" : row.getSymbol();
            setSymbol(symbolText == null ? "" : symbolText);

            setExchangeColor(lightTextColor);

            // The exchange setters do nothing when the layout has no exchange view.
            String exchangeText = row.getName();
            // An empty name is replaced by the position's suffix only when the show-company-name
            // preference is on.
            if (LogUtils.isEmptyText(exchangeText) && AppPreferences.instance.isShowCompanyName()) {
                exchangeText = row.getPosition().getSuffix();
            }
            // Empty text sets the line to GONE, so it takes no space in the row.
            if (LogUtils.isNotEmpty(exchangeText)) {
                setExchangeVisibility(View.VISIBLE);
                setExchange(exchangeText);
            } else {
                setExchangeVisibility(View.GONE);
            }
            // The colour follows the contract's code, or gray when the row has no contract.
            setExchangeColor(contract != null ? getColorFor(contract.getCode()) : grayColor);
            // The arrow is visible only for active rows and GONE otherwise.
            ActivityUtils.setVisibleOrGone(legArrowView, row.isActive());
        }
    }
}
