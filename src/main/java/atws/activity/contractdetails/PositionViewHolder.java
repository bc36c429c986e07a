package atws.activity.contractdetails;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.view.View;
import android.widget.TextView;

import app.LogUtils;
import atws.app.R;
import atws.app.SessionClient;
import atws.shared.activity.snapshot.TextValueView;
import atws.shared.lang.ResourceLookup;
import atws.shared.persistent.AppPreferences;
import atws.shared.util.OptionExerciseHelper;
import atws.shared.util.ViewUtils;
import pricing.MarketRecord;
import pricing.TradingControl;

/**
 * Binds a position label, an optional option-exercise icon and an optional P&L value; the P&L
 * views are looked up only when position display is enabled.
 */
public class PositionViewHolder {
    protected final int haltedFgColor;
    protected final int haltedBgColor;
    protected final int delayedBgColor;
    protected final int windowBgColor;
    protected final int positiveGreenColor;
    protected final int negativeRedColor;
    protected final int naColor;
    protected final int frozenUpColor;
    protected final int frozenDownColor;
    private int buyColor;
    private int sellColor;
    private TextValueView positionLabel;
    private View zigzagIcon;
    protected MarketRecord contract;
    private TextView pnlLabel;
    private TextView pnlValue;

    protected void setContract(MarketRecord marketRecord) {
        this.contract = marketRecord;
    }

    public PositionViewHolder(View itemView) {
        final Context context = itemView.getContext();
        buyColor = ViewUtils.resolveColor(context, R.attr.buy_blue_100);
        sellColor = ViewUtils.resolveColor(context, R.attr.negative_red_100);
        positionLabel = new TextValueView(itemView, R.id.position_label);
        zigzagIcon = itemView.findViewById(R.id.zigzagIcon);
        // The icon is optional in the layout; when absent, no exercise action is wired.
        if (zigzagIcon != null) {
            zigzagIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses whichever contract was bound last, not the one present at construction.
                    OptionExerciseHelper.openOptionExercise(contract);
                }
            });

        }

        if (SessionClient.getInstance().isPositionDisplayEnabled()) {
            pnlLabel = (TextView) itemView.findViewById(R.id.pnl_label);
            pnlValue = (TextView) itemView.findViewById(R.id.pnl_value);

            if (pnlLabel != null) {
                // The label depends on whether P&L includes the open position, read once at
                // construction.
                pnlLabel.setText(AppPreferences.instance.isPnlIncludeOpenPosition() ? R.string.PnL : R.string.PnLSuff);
            }
        }

        haltedFgColor = ViewUtils.resolveColor(context, R.attr.halted_fg);
        haltedBgColor = ViewUtils.resolveColor(context, R.attr.halted_bg);
        delayedBgColor = ViewUtils.resolveColor(context, R.attr.delayed_bg);
        windowBgColor = ViewUtils.resolveColor(context, android.R.attr.windowBackground);
        positiveGreenColor = ViewUtils.resolveColor(context, R.attr.positive_green_100);
        negativeRedColor = ViewUtils.resolveColor(context, R.attr.negative_red_100);
        naColor = ViewUtils.resolveColor(context, R.attr.na_color);
        frozenUpColor = ViewUtils.resolveColor(context, R.attr.frozen_up);
        frozenDownColor = ViewUtils.resolveColor(context, R.attr.frozen_down);
    }

    protected void showPnl(String pnl, boolean isPositionEditable, int lastSide, boolean isDisplayAsPercentage) {
        // lastSide 1 gives the delayed background and 6 switches to frozen colours; any other
        // value uses the defaults.
        final boolean isSimulated = lastSide == 1;
        final boolean isFrozen = lastSide == 6;
        // Editable positions take the halted background, which overrides the simulated one.
        final int bgColor = isPositionEditable ? haltedBgColor : isSimulated ? delayedBgColor : windowBgColor;

        if (pnlValue != null) {
            pnlValue.setText(LogUtils.sanitize(pnl));
            int pnlColor = isPositionEditable
                    ? haltedFgColor
                    : getValueColor(isFrozen, pnl);
            pnlValue.setTextColor(pnlColor);
            pnlValue.setBackgroundColor(bgColor);
            pnlValue.setTypeface(null, isDisplayAsPercentage ? Typeface.ITALIC : Typeface.NORMAL);
        }
    }

    protected void showPosition(String absPositionFormatted, boolean displayAsPercentage) {
        // Null shows as "0"; a leading minus selects the short label and sell colour, e.g. "-5"
        // gives the short label followed by "-5".
        String bidStr = absPositionFormatted != null ? absPositionFormatted : "0";
        boolean sh = bidStr.startsWith("-");
        int l = sh ? getShortLabelRes() : getLongLabelRes();
        bidStr = ResourceLookup.getString(l) + " " + bidStr;
        SpannableString htmlString = ViewUtils.styleText(bidStr, displayAsPercentage);
        int signColor = getSignColor(sh);
        positionLabel.setTextAndColor(htmlString, signColor);
        String tooltipText = contract != null ? contract.getDisplayTooltip() : null;
        OptionExerciseHelper.setVisibleIfEligible(zigzagIcon, tooltipText);
    }

    protected int getLongLabelRes() {
        return R.string.LONG_2;
    }

    protected int getShortLabelRes() {
        return R.string.SHORT_2;
    }

    protected int getSignColor(boolean sh) {
        return sh ? sellColor : buyColor;
    }

    protected int getValueColor(boolean isFrozen, String pnl) {
        // Not-applicable text takes the n/a colour; otherwise negative is red and positive green,
        // or frozen down/up when frozen.
        return ViewUtils.isNotApplicable(pnl) ? naColor : ViewUtils.isNegative(pnl) ? isFrozen ? frozenDownColor
                : negativeRedColor : isFrozen ? frozenUpColor : positiveGreenColor;
    }

    public void bind(MarketRecord pos, int lastSide) {
        setContract(pos);
        showPosition(pos.positionText(), pos.isShowChart());
        // With position display off, an empty string is passed so the P&L text is cleared.
        String pnlText = SessionClient.getInstance().isPositionDisplayEnabled() ? pos.getVolume() : "";
        showPnl(pnlText, pos.isPosition() && !TradingControl.getInstance().getReadOnlyState().isReadOnly(), lastSide, pos.isShowMarker());
    }

}
