/*
 * Extends the basic position row with an expandable section of labeled values: average price,
 * market value, cost basis, unrealized and realized P&L and, when enabled, daily P&L. Tapping the
 * chevron or the section header hides or shows the section wrapper and flips the chevron, with the
 * expanded state kept per holder. bindOrder fills all these fields for one record, taking
 * foreground colours from the inherited getValueColor and one shared background from the record's
 * editability and lastSide.
 */
package atws.activity.contractdetails;

import android.graphics.Typeface;
import android.view.View;

import app.LogUtils;
import atws.app.R;
import atws.app.SessionClient;
import atws.shared.activity.snapshot.LabeledValueView;
import atws.shared.activity.snapshot.TextValueView;
import atws.shared.persistent.AppPreferences;
import atws.shared.ui.component.ChevronDrawable;
import atws.shared.ui.component.ChevronView;
import atws.shared.ui.table.PriceDecorations;
import atws.shared.ui.table.TextColorProvider;
import pricing.MarketRecord;
import pricing.TradingControl;

public class ExpandablePositionViewHolder extends PositionViewHolder {
    private final View itemView;
    private final ChevronView chevron;
    /**
     * Starts true, so the first tap collapses the section.
     */
    private boolean sectionExpanded = true;
    private final TextValueView avgPxField;
    private final TextValueView mktValField;
    /**
     * Left null unless position display is enabled and the layout has a daily_pnl view; bindOrder
     * checks for null before using it.
     */
    private TextValueView dailyPnlField;
    private TextValueView unrlPnlField;
    private TextValueView rrlPnlField;
    private final TextValueView cstBasField;

    private TextColorProvider tableModel;

    /**
     * Built on the first call and reused after that; its text colour is the provider code of the
     * record given on that first call, and it drives the decorations on the average price.
     */
    private TextColorProvider getTableModel(final MarketRecord position) {
        if (tableModel == null) {
            tableModel = new TextColorProvider() {
                @Override
                public int getTextColor() {
                    return position.getProviderCode();
                }
            };
        }
        return tableModel;
    }

    public ExpandablePositionViewHolder(View itemView) {
        super(itemView);
        this.itemView = itemView;
        chevron = (ChevronView) itemView.findViewById(R.id.position_expand_button);
        avgPxField = new LabeledValueView(itemView, R.id.avg_px, R.string.AVG_PX_LABEL_LONG);
        mktValField = new LabeledValueView(itemView, R.id.mkt_val, R.string.MKT_VALUE);
        if (SessionClient.getInstance().isPositionDisplayEnabled()) {
            if (itemView.findViewById(R.id.daily_pnl) != null) {
                // The label resource follows AppPreferences.isPnlIncludeOpenPosition as read when
                // the holder is built.
                dailyPnlField = new LabeledValueView(itemView, R.id.daily_pnl, AppPreferences.instance.isPnlIncludeOpenPosition() ? R.string.PnL : R.string.PnLSuff);
            }
        }
        unrlPnlField = new LabeledValueView(itemView, R.id.unrl_pnl, R.string.UNRL_PNL_LABEL_LONG);
        rrlPnlField = new LabeledValueView(itemView, R.id.rrl_pnl, R.string.RL_PNL_LABEL_LONG);
        cstBasField = new LabeledValueView(itemView, R.id.cst_bas, R.string.CST_BAS_LABEL_SHORT);

        // Without a chevron, neither the chevron nor the header gets a click handler, and the
        // section cannot be collapsed.
        if (chevron != null) {
            final View.OnClickListener headerClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View chevronView) {
                    View positionSectionWrapper = ExpandablePositionViewHolder.this.itemView.findViewById(R.id.position_section_wrapper);
                    // If the layout lacks the wrapper, taps change nothing, not even
                    // sectionExpanded.
                    if (positionSectionWrapper != null) {
                        if (sectionExpanded) {
                            sectionExpanded = false;
                            positionSectionWrapper.setVisibility(View.GONE);
                            chevron.setDirection(ChevronDrawable.Direction.DOWN);
                        } else {
                            sectionExpanded = true;
                            positionSectionWrapper.setVisibility(View.VISIBLE);
                            chevron.setDirection(ChevronDrawable.Direction.UP);
                        }
                    }
                }
            };

            chevron.setOnClickListener(headerClickListener);
            View header = itemView.findViewById(R.id.position_section_header);
            if (header != null) {
                // The header shares the chevron's listener, so both toggle the same state.
                header.setOnClickListener(headerClickListener);
            }
        }
    }

    // Binds without a daily P&L value
    protected void bindSection(MarketRecord pos, int lastSide, String positionAmount, String avgPrice, String mktVal, String unrlPnl, String cstBas, String rrlPnl) {
        bindOrder(pos, lastSide, positionAmount, avgPrice, mktVal, null, unrlPnl, cstBas, rrlPnl);
    }

    protected void bindOrder(MarketRecord pos,
            int lastSide,
            String positionAmount,
            String avgPrice,
            String mktVal,
            String dailyPnl,
            String unrlPnl,
            String cstBas,
            String rrlPnl) {
        setContract(pos);

        // A null amount shows as "0", which takes the long label; the record's isShowChart flag
        // styles the text.
        showPosition(positionAmount != null ? positionAmount : "0", pos.isShowChart());

        PriceDecorations.applyDecorations(getTableModel(pos), avgPxField.getTextView(), avgPrice);
        avgPxField.setText(avgPrice);
        mktValField.setText(mktVal);
        cstBasField.setText(cstBas);

        // Editability wins over lastSide: an editable record gets the halted colours whatever
        // lastSide is. Otherwise lastSide 1 gives the delayed background and 6 switches the value
        // colours to the frozen pair; any other value uses the window background and the normal
        // colours.
        final boolean isPositionEditable = pos.isPosition() && !TradingControl.getInstance().getReadOnlyState().isReadOnly();
        final boolean isFrozen = lastSide == 6;
        final boolean isSimulated = lastSide == 1;

        final int bgColor = isPositionEditable ? haltedBgColor : isSimulated ? delayedBgColor : windowBgColor;
        int colorFg;
        // Skipped when null was passed or the field was never created, so the daily view keeps its
        // previous text.
        if (dailyPnl != null && dailyPnlField != null) {
            dailyPnlField.setText(LogUtils.sanitize(dailyPnl));
            colorFg = isPositionEditable
                    ? haltedFgColor
                    : getValueColor(isFrozen, dailyPnl);

            dailyPnlField.setTextColorAndBackground(colorFg, bgColor);
        }
        bindPnlField(unrlPnlField, unrlPnl, isFrozen, isPositionEditable, bgColor);
        bindPnlField(rrlPnlField, rrlPnl, isFrozen, isPositionEditable, bgColor);
        
        int color = isPositionEditable
                ? haltedFgColor
                : getValueColor(isFrozen, mktVal);
        mktValField.setTextColorAndBackground(color, bgColor);
        // The marker italicizes four fields; daily P&L and average price keep their typeface.
        if (pos.isShowMarker()) {
            mktValField.setTypeface(Typeface.ITALIC);
            rrlPnlField.setTypeface(Typeface.ITALIC);
            unrlPnlField.setTypeface(Typeface.ITALIC);
            cstBasField.setTypeface(Typeface.ITALIC);
        }
    }

    private void bindPnlField(TextValueView pnlField, String pnl, boolean isFrozen, boolean isPositionEditable, int bgColor) {
        if (pnlField != null) {
            // getValueColor reads the same string that is then shown; for example, a negative
            // value on frozen data gets frozenDownColor.
            pnlField.setTextColorAndBackground(isPositionEditable ? haltedFgColor : getValueColor(isFrozen, pnl), bgColor);
            pnlField.setText(LogUtils.sanitize(pnl));
        }
    }
}
