/*
 * Android helpers for the option chain screen. One builds the intent that opens the
 * contract-selection activity with option-oriented search filters, and the other colors a row view
 * from the leg's selected order side or its price.
 */
package atws.shared.activity.optionchain;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import app.LogUtils;

import atws.shared.AppResources.ColorIds;
import atws.shared.app2.ComponentLocator;
import atws.shared.lang.ResourceLookup;

import java.util.ArrayList;
import java.util.List;

import contract.ContractType;
import contract.SecType;

import optionchain.OptionChainLegData;

import pricing.OrderSide;

public class OptionChainUtils {

    public static Intent createSelectContractIntent(Context ctx) {
        final Intent intent = new Intent(ctx, ComponentLocator.getProvider().getSelectContractActivityClass());

        // Every security type except BAG is offered as a primary filter.
        final List<String> allowedSecTypes = new ArrayList<String>();
        for (SecType st : SecType.getAllTypes()) {
            if (!LogUtils.equalsNullSafe(st, SecType.BAG)) {
                allowedSecTypes.add(st.toString());
            }
        }
        final String[] allowedSecTypesArray = new String[allowedSecTypes.size()];
        allowedSecTypes.toArray(allowedSecTypesArray);

        // The secondary filter allows only the option contract type, company search is limited to
        // options, and inline search mode is turned on.
        intent.putExtra("atws.form.selectcontract.secTypeFilter", allowedSecTypesArray);
        intent.putExtra("atws.form.selectcontract.secTypeFilterSecondary", new String[]{ContractType.OPTION.toString()});
        intent.putExtra("atws.form.selectcontract.companySearchSecTypes", SecType.OPTION.toString());
        intent.putExtra("atws.form.selectcontract.inlineSearchMode", true);

        return intent;
    }

    /**
     * Sets the row background from the leg's selected side, or the in-the-money color when the price is positive.
     */
    public static void setRowBackground(OptionChainRow row, boolean isCall, View v, ColorResolver colorResolver) {
        final OptionChainLegData legData = row.getData(isCall);
        final Double theoPrice = row.theoPrice(isCall);
        OrderSide selectedSide = legData.getSelectedSide();
        // The checks run in order: NONE gives the header background, BUY the blue tint and SELL
        // the red tint. Only another side or a null side reaches the price test, so a NONE leg
        // with a price of 5 still gets the header color.
        int bgColor = (selectedSide == OrderSide.NONE)
                ? colorResolver.resolveColor(ColorIds.table_header_bg)
                : (selectedSide == OrderSide.BUY)
                ? colorResolver.resolveColor(ColorIds.buy_blue_25)
                : (selectedSide == OrderSide.SELL)
                ? colorResolver.resolveColor(ColorIds.negative_red_25)
                : (theoPrice != null && theoPrice > 0)
                ? colorResolver.resolveColor(ColorIds.in_the_money)
                : ResourceLookup.getColor(android.R.color.transparent);
        v.setBackgroundColor(bgColor);
    }
}
