/*
 * Shows a list of comparable bonds from a muni compliance response inside a collapsible order
 * entry header. onInflate finds the row holder, so setBonds must be called after inflation. Each
 * setBonds call clears the old rows, hides the whole panel when the list is empty, and inflates
 * and binds one row per bond. A row shows the title, debt class, the last trade and either the ask
 * or the bid, colored by side; tapping a row opens the order edit screen for that bond.
 */
package atws.activity.orders;

import app.order.MuniComplianceResponse;

import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.LogUtils;

import atws.app.R;
import atws.shared.activity.options.ContractSelection;
import atws.shared.app2.ComponentLocator;
import atws.shared.lang.ResourceLookup;
import atws.shared.ui.OrderEntryHeader;
import atws.shared.util.ViewUtils;

import messages.core.FixTags;

import java.util.List;

/**
 * Drawer panel which holds MuniCompliance info
 */
public class ComparableBondsPanel extends OrderEntryHeader {

    /**
     * Holds one inflated row per comparable bond; it stays null until onInflate runs, so setBonds
     * cannot run before inflation.
     */
    private LinearLayout bondsHolder;

    private final Context context;

    /**
     * Resolved once from theme attributes in the constructor; the quote in a row uses
     * negativeColor when the side is 'B' and this color otherwise.
     */
    private final int buyColor;

    private final int negativeColor;

    private final LayoutInflater inflater;

    public ComparableBondsPanel(Context c, final View parent, int headerId, int contentId, String title, boolean hidden) {
        super(parent, headerId, contentId, title, hidden);
        context = c;
        inflater = LayoutInflater.from(context);
        negativeColor = ViewUtils.resolveColorAttr(context, R.attr.negative_red_100);
        buyColor = ViewUtils.resolveColorAttr(context, R.attr.buy_blue_100);
    }

    @Override
    protected void onInflate() {
        super.onInflate();
        hideLegsSum();
        bondsHolder = (LinearLayout) getRootView().findViewById(R.id.comparable_bonds_holder);
    }

    public void setBonds(MuniComplianceResponse comparables, final char side) {
        // A null response leaves the previous rows and the panel visibility unchanged.
        if (comparables != null) {
            bondsHolder.removeAllViews();
            List<MuniComplianceResponse.ComparableSecurity> bonds = comparables.getComparables();
            // An empty comparables list hides the whole panel rather than showing an empty drawer.
            getRootView().setVisibility(bonds.size() > 0 ? View.VISIBLE : View.GONE);
            for (final MuniComplianceResponse.ComparableSecurity bond : bonds) {
                // Inflated with attachToRoot false so the row takes the holder's layout params,
                // then added explicitly after binding.
                View rowView = inflater.inflate(R.layout.comparable_bond_item, bondsHolder, false);
                bindBond(bond, rowView, side);
                bondsHolder.addView(rowView);
            }
        }
    }

    private void bindBond(final MuniComplianceResponse.ComparableSecurity bond, View view, final char side) {
        // A side of 'B' shows the ask quote and colors it with negativeColor; any other side shows
        // the bid with buyColor.
        boolean exchangeSelected = 'B' == side;
        TextView title = (TextView) view.findViewById(R.id.title);
        TextView description = (TextView) view.findViewById(R.id.description);
        TextView last = (TextView) view.findViewById(R.id.last);
        TextView bidAsk = (TextView) view.findViewById(R.id.bid_ask);
        // The two description fields are joined with no separator between them.
        title.setText(LogUtils.formatValue(bond.getMdField(FixTags.contractDescription1)) + LogUtils.formatValue(bond.getMdField(FixTags.contractDescription2)));
        description.setText(bond.getMdField(FixTags.debtClass));
        StringBuilder left = new StringBuilder();
        left.append(ResourceLookup.getString(R.string.LAST))
                .append(": ")
                .append(LogUtils.formatValue(bond.getLast()))
                .append(" ");

        // The last yield appears in parentheses only when it is present. For example, last 101.5,
        // yield 3.2 and trade date D give "<LAST>: 101.5 (3.2) D"; without a yield the result is
        // "<LAST>: 101.5 D".
        if (LogUtils.isNotEmpty(bond.getLastYield())) {
            left.append("(").append(LogUtils.formatValue(bond.getLastYield())).append(") ");
        }
        last.setText(left.append(LogUtils.formatValue(bond.getLastTradeDate())).toString());

        // A quote needs both a price and a size; otherwise the row shows the no-asks or no-bids
        // text instead.
        if (bond.getPrice() != null && bond.getSize() != null) {
            StringBuilder builder = new StringBuilder();
            builder.append(exchangeSelected ?
                    ResourceLookup.getString(R.string.ASK) : ResourceLookup.getString(R.string.BID))
                    .append(": ");
            // The color span starts after the label and ": ", so only the price, size and yield
            // are colored. For example, with a three-letter label the span starts at index 5 of
            // "XXX: 99@10 (2.1)" and runs to the end.
            int foregroundStart = builder.length();
            builder.append(LogUtils.formatValue(bond.getPrice()))
                    .append("@")
                    .append(LogUtils.formatValue(bond.getSize()));
            if (LogUtils.isNotEmpty(bond.getYield())) {
                builder.append(" (").append(LogUtils.formatValue(bond.getYield())).append(")");
            }
            String displayPrice = builder.toString();
            SpannableString ss = new SpannableString(displayPrice);
            ss.setSpan(new ForegroundColorSpan(exchangeSelected ? negativeColor : buyColor),
                    foregroundStart, displayPrice.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            bidAsk.setText(ss);
        } else {
            bidAsk.setText(exchangeSelected ?
                    ResourceLookup.getString(R.string.NO_ASKS) : ResourceLookup.getString(R.string.NO_BIDS));

        }
        // Builds a ContractSelection from the bond's conidEx, security type and first description
        // only, leaving every other field null, and starts the order edit activity with it.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContractSelection contractSelection = new ContractSelection(
                        bond.getConidEx(),
                        null,
                        null,
                        bond.getMdField(FixTags.secType),
                        null,
                        null,
                        bond.getMdField(FixTags.contractDescription1),
                        null,
                        null,
                        null,
                        null
                );

                Intent orderEditAction = new Intent(context, ComponentLocator.getScreenRouter().getOrderEditClass());
                orderEditAction.putExtra("atws.contractdetails.data", contractSelection);


                context.startActivity(orderEditAction);
            }
        });
    }
}
