/*
 * Fills a contract cell of a table row from one of four row kinds, chosen by instanceof in a fixed
 * order: ValueAccessor, Record, ExecutionProvider, then LabelFormatter, so a row that matches
 * several takes the first. Each branch sets the main text and collects a description, which bind
 * then writes as secondary text in the light color before applying the column's gravity. Only
 * Record rows also fill the separate description view, choose its color by security type, and show
 * or hide the leg arrow. Colors are resolved once, in the constructor, from the base view.
 */
package atws.shared.columns;

import app.execution.Execution;
import app.execution.ExecutionProvider;
import app.LogUtils;
import app.market.Order;
import app.market.Record;
import app.rows.ContractRow;
import app.rows.Row;

import android.view.View;
import android.widget.TextView;

import atws.shared.app2.LabelFormatter;
import atws.shared.lang.ResourceLookup;
import atws.shared.persistent.AppPreferences;
import atws.shared.ui.table.ContractColumn;
import atws.shared.ui.table.ValueAccessor;
import atws.shared.util.ViewUtils;

import contract.SecType;

import messages.core.FixTags;

public class TableRowViewHolder extends ContractColumn.ContractCell {

    private final WebAppColumn callback;
    private final View legArrow;
    private final TextView descriptionView;
    private final int lightTextColor;
    private final int grayColor = ResourceLookup.getColor(atws.shared.AppResources.ColorRes.GRAY);
    private final int primaryTextColor;
    private final int secondaryTextColor;

    public TableRowViewHolder(View base, WebAppColumn callback) {
        super(base);
        this.callback = callback;
        legArrow = base.findViewById(atws.shared.AppResources.ViewIds.leg_arrow);
        lightTextColor = ViewUtils.resolveColor(base, atws.shared.AppResources.ColorIds.light_text);
        descriptionView = (TextView) ViewUtils.findView(base, atws.shared.AppResources.ViewIds.DESCRIPTION);
        primaryTextColor = ViewUtils.resolveColor(base, atws.shared.AppResources.ColorIds.primary_text);
        secondaryTextColor = ViewUtils.resolveColor(base, atws.shared.AppResources.ColorIds.secondary_text);
    }

    @Override
    public void bind(Row ibrow) {
        // Starts empty, so when a branch finds no description the final updateText clears any
        // secondary text left from an earlier row.
        String description = "";
        String text = null;
        TextView tv = getTextView();
        if (ibrow instanceof ValueAccessor) {
            if (ibrow instanceof LabelFormatter) {
                String secType = callback.getFixValueAt(ibrow, FixTags.secType.fixId(), null);
                // For forex rows the base cell binding handles the text. Here text stays null, so
                // super.bind runs a second time through the check below.
                if (SecType.FOREX.getCode().equals(secType)) {
                    super.bind(ibrow);
                } else {
                    text = callback.getFixValue(ibrow, null);
                    if (LogUtils.isNotEmpty(text)) {
                        setText(text);
                    }
                    description = LogUtils.notNull(callback.getFixValueAt(ibrow, FixTags.listingExchange.fixId(), null));
                }
            }
            // Also reached by ValueAccessor rows that are not LabelFormatter; for them text is
            // still null at this point.
            if (LogUtils.isEmpty(text)) {
                super.bind(ibrow);
            }
        } else if (ibrow instanceof Record) {
            Record row = (Record) ibrow;
            Order pos = row.getPosition();

            // Without a position the method returns before the final description and gravity
            // updates, so nothing in the cell is changed for this row.
            if (pos == null) {
                LogUtils.error("no position for row: " + ibrow);
                return;
            }
            setText(row.getSymbol());
            // Reapplies the current secondary text with the light color; the updateText at the end
            // of bind then replaces it with this row's details.
            updateText(getSecondaryText());

            SecType secType = row.getSecType();

            if (secType == SecType.FOREX) {
                description = "";
            } else {
                description = row.getDetails();
            }
            if (description == null)
                description = "";
            // Passes the row description, not the details computed above: the details go to the
            // secondary text and the description goes to the description view.
            bindDescription(row.getDescription(), pos.getCompanyName(), secType);
            ViewUtils.setVisible(legArrow, row.showLegArrow());
        } else if (ibrow instanceof ExecutionProvider) {
            ExecutionProvider execRow = (ExecutionProvider) ibrow;
            Execution exec = execRow.getExecution();
            // A null execution sets no main text, and the still-empty description then clears the
            // secondary text.
            if (exec != null) {
                setText(execRow.getSymbol());
                description = !SecType.FOREX.getCode().equals(exec.getSecType()) ? exec.getDescription() : "";
            }
        } else if (ibrow instanceof LabelFormatter) {
            setText(callback.getFixValue(ibrow, null));
            String secType = callback.getFixValueAt(ibrow, FixTags.secType.fixId(), null);
            if (!SecType.FOREX.getCode().equals(secType)) {
                description = LogUtils.notNull(callback.getFixValueAt(ibrow, FixTags.listingExchange.fixId(), null));
            }
        }

        // Runs for every branch except the early return, so it replaces any secondary text set
        // earlier in bind, including by super.bind.
        updateText(description);

        if (tv != null) {
            tv.setGravity(callback.getGravity());
        }
    }

    /**
     * Every secondary text set through here gets the light text color, whatever color was set
     * before.
     */
    private void updateText(String descr) {
        setSecondaryText(descr);
        setSecondaryTextColor(lightTextColor);
    }

    // Falls back to the company name when the description is empty and the preference allows it
    private void bindDescription(String descr, String companyName, SecType secType) {
        if (descriptionView != null) {
            if (LogUtils.isEmpty(descr) && AppPreferences.INSTANCE.isShowCompanyName()) {
                descr = companyName;
            }
            if (LogUtils.isNotEmpty(descr)) {
                descriptionView.setVisibility(View.VISIBLE);
                descriptionView.setText(descr);
            } else {
                descriptionView.setVisibility(View.GONE);
            }
            // A security type that ContractRow.isSpecialType accepts gets the secondary color, any
            // other type gets the primary color, and a null type gets gray.
            descriptionView.setTextColor(secType != null ? selectTextColor(secType.getCode()) : grayColor);
        }
    }

    private int selectTextColor(final String secType) {
        return ContractRow.isSpecialType(secType) ? secondaryTextColor : primaryTextColor;
    }
}
