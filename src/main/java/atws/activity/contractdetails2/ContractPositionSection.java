/*
 * Shows the user's position in the open contract as a collapsible section that stays hidden while
 * there is no position. onDataLoaded builds the market-data field sets that getConfig returns, and
 * onContentInflated wires the buttons. Each onDataChanged call then stores the record and hides or
 * shows the section. It binds the expanded button row and the value row, and it updates the
 * exercise/lapse button, the close-side button and the tooltip. getConfig returns null until
 * onDataLoaded has run.
 */
package atws.activity.contractdetails2;

import android.support.design.widget.BottomSheetDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.LogUtils;

import atws.activity.contractdetails.CloseSideBottomSheet;
import atws.activity.contractdetails.ExpandablePositionViewHolder;
import atws.app.R;
import atws.app.SessionClient;
import atws.helper.ActivityUtils;
import atws.shared.persistent.AppPreferences;
import atws.shared.persistent.CdSectionWrapperId;
import atws.shared.lang.ResourceLookup;
import atws.shared.util.ViewUtils;

import contract.ContractDescription2;
import pricing.MarketRecord;
import pricing.TradingControl;
import marketdata.ColumnIds;
import marketdata.Flags;

/**
 * Section that shows a position row, with extra action buttons that are bound only while the
 * section is expanded.
 */
class ContractPositionSection extends ZigzagTooltipSection {

    /**
     * Supplies both the section name and the title resource id passed to the superclass
     * constructor.
     */
    public static CdSectionWrapperId positionDataType = CdSectionWrapperId.POSITION;
    /**
     * Per-instance copies of the static column sets, extended in onDataLoaded with preference- and
     * permission-dependent fields.
     */
    private Flags minimalValues;
    private Flags fullValues;

    /**
     * Base fields requested while expanded, which are copied rather than mutated so that the add
     * calls in onDataLoaded never change this shared set.
     */
    private static final Flags fullColumnValues = new Flags(
            ColumnIds.FIELD_10,
            ColumnIds.FIELD_11,
            ColumnIds.FIELD_12,
            ColumnIds.FIELD_40,
            ColumnIds.FIELD_47,
            ColumnIds.FIELD_56
    );
    /**
     * Base fields requested while collapsed, which hold just the single position field before
     * onDataLoaded extends them.
     */
    private static final Flags minimalColumnValues = new Flags(
            ColumnIds.FIELD_10
    );

    private atws.activity.contractdetails.PositionViewHolder mktRow;
    private View closeSideButton;

    private PositionRowButtons buttons;
    private View exerciseLapseButton;

    private TradingControl tradingControl() {
        return TradingControl.getInstance();
    }

    /**
     * The subscription follows the expansion state, so collapsing the section narrows the
     * requested fields to the minimal set.
     */
    @Override
    public Flags getConfig() {
        return isExpanded()
                ? fullValues
                : minimalValues;
    }

    ContractPositionSection(ViewGroup parentContainer, final ContractDetailsHost hostView, ContractDescription2 contract, boolean expandable) {
        super(positionDataType.getName(), parentContainer, hostView, contract, R.layout.contract_details_section_position, ResourceLookup.getString(positionDataType.getTitleId()),
                expandable);
    }

    @Override
    protected void onDataLoaded(Object contractDetails2Data) {
        // Hidden until a position arrives.
        getSectionView().setVisibility(View.GONE);

        // The value row is rebuilt against the current section view each time data is loaded.
        mktRow = new atws.activity.contractdetails.PositionViewHolder(getSectionView());

        // Fresh Flags built from the static sets keep the additions below local to this section.
        minimalValues = new Flags(minimalColumnValues);
        fullValues = new Flags(fullColumnValues);

        // Exactly one of the two P&L fields is requested, chosen by whether the user includes open
        // positions in P&L. Both sets get the same choice.
        boolean includeOpenPositions = AppPreferences.instance.isPnlIncludeOpenPosition();
        if (includeOpenPositions) {
            minimalValues.add(ColumnIds.FIELD_54);
            fullValues.add(ColumnIds.FIELD_54);
        } else {
            minimalValues.add(ColumnIds.FIELD_55);
            fullValues.add(ColumnIds.FIELD_55);
        }

        // The bond and fund fields are added only when the read-only state enables them, and to
        // both sets alike.
        if (tradingControl().getReadOnlyState().isBondEnabled()) {
            minimalValues.add(ColumnIds.FIELD_186);
            fullValues.add(ColumnIds.FIELD_186);
        }

        if (tradingControl().getReadOnlyState().isFundEnabled()) {
            minimalValues.add(ColumnIds.FIELD_224);
            fullValues.add(ColumnIds.FIELD_224);
        }
    }

    /**
     * Adds the position value layout into the title's extra container, so the title bar can show
     * the value next to the section name.
     */
    @Override
    protected View bindTitle(String title) {
        View sectionTitle = super.bindTitle(title);

        ViewGroup extraTitleContainer = (ViewGroup) sectionTitle.findViewById(R.id.sectionTitleExtraContainer);
        LayoutInflater.from(sectionTitle.getContext()).inflate(R.layout.contract_details_section_position_value, extraTitleContainer);

        return sectionTitle;
    }

    /**
     * Runs after the content layout exists, because every lookup below needs the inflated views.
     */
    @Override
    protected void onContentInflated() {
        super.onContentInflated();

        buttons = new PositionRowButtons(getSectionView(), getHost());

        exerciseLapseButton = getSectionView().findViewById(R.id.btn_exercise_lapse);
        // The initial visibility comes from canExerciseLapse and is refreshed on each data change.
        ViewUtils.setVisibleOrGone(exerciseLapseButton, canExerciseLapse());
        // The exercise/lapse button opens the exercise of this option position.
        exerciseLapseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getHost().exerciseOption();
            }
        });

        // Kept so onDataChanged can show it only when the record has a non-empty right type.
        closeSideButton = getSectionView().findViewById(R.id.btn_close_side);
    }

    @Override
    public void onDataChanged(MarketRecord rec) {
        // The record is stored before the empty check, so hidden sections still hold the latest
        // data.
        setData(rec);
        // Binding is skipped entirely while hidden. For example, a position text of "0" hides the
        // section and returns before any view is touched.
        if (hideIfEmpty(rec)) {
            return;
        }
        int computedDisplayState = ActivityUtils.computeDisplayState(rec, rec.getTradingState(), false);
        // Buttons are bound only while expanded, and a collapsed section leaves them with their
        // last values.
        if (isExpanded()) {
            buttons.bind(rec, computedDisplayState);
        }
        if (mktRow != null) {
            mktRow.bind(rec, computedDisplayState);
        }
        ViewUtils.setVisibleOrGone(exerciseLapseButton, canExerciseLapse());
        // A close-side action is offered only when the record carries a right type.
        ViewUtils.setVisibleOrGone(closeSideButton, LogUtils.isNotEmpty(rec.getRightType()));
        updateTooltip();
    }

    /**
     * Hide section if we have no position
     */
    private boolean hideIfEmpty(MarketRecord rec) {
        final String position = rec.positionText();
        final boolean isNull = LogUtils.isEmpty(position) || LogUtils.isZeroValue(position, "0") || ContractDetailsActivity2.isStockContract(rec);
        final int currentVisibility = getSectionView().getVisibility();
        final int newValue = isNull ? View.GONE : View.VISIBLE;
        if (currentVisibility != newValue) {
            getSectionView().setVisibility(newValue);
        }
        return isNull;
    }

    /**
     * Both conditions must hold: the host's contract is priced and valid, and the read-only state
     * allows exercise.
     */
    private boolean canExerciseLapse() {
        return getHost().getContract().isPricedAndValid() && tradingControl().getReadOnlyState().isExerciseAllowed();
    }

    /**
     * Expandable button row holding the close-position and close-side actions. Their colour
     * depends on the sign of the position.
     */
    private class PositionRowButtons extends ExpandablePositionViewHolder {

        private final int secondaryTextColor;
        private final int buyBlueColor;
        private final int negativeRedColor;
        private TextView closePositionButton;
        private TextView closeSideButton;
        /**
         * One bottom sheet instance is created per button row and shown again on each click.
         */
        private BottomSheetDialogFragment closeSideSheet = new CloseSideBottomSheet();

        PositionRowButtons(View container, final ContractDetailsHost host) {
            super(container);

            closePositionButton = (TextView) container.findViewById(R.id.btn_close_position);
            closePositionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Asks the host to add an order row for closing the position, passing 'B',
                    // true and no position details.
                    host.addOrderRow('B', true, null);
                }
            });

            closeSideButton = (TextView) container.findViewById(R.id.btn_close_side);
            closeSideButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeSideSheet.show(host.getSupportFragmentManager(), closeSideSheet.getTag());
                }
            });

            secondaryTextColor = ViewUtils.getThemeColor(container.getContext(), R.attr.secondary_text);
            buyBlueColor = ViewUtils.getThemeColor(container.getContext(), R.attr.buy_blue_100);
            negativeRedColor = ViewUtils.getThemeColor(container.getContext(), R.attr.negative_red_100);
        }

        @Override
        public void bind(MarketRecord rec, int computedDisplayState) {
            // Maps the record's position, low, high, exchange, contract month and YTD change into
            // the base class's generic bindSection slots.
            bindSection(rec, computedDisplayState, rec.positionText(), rec.getLow(), rec.getHigh(), rec.getExchangeCode(), rec.getContractMonth(), rec.getYtdChange());
        }

        @Override
        protected void showPosition(String value, boolean canShowChart) {
            super.showPosition(value, canShowChart);

            // The buttons are treated as disabled unless the contract field is set and snapshots
            // are enabled for it. When disabled, they take the secondary text colour and are
            // hidden.
            boolean disabled = !(contract != null && contract.isSnapshotEnabled());
            // The sign is read from the text, so value must not be null. For example, "-100" is
            // short and gets the buy colour, while "100" gets the negative red colour.
            final boolean isShort = value.startsWith("-");
            int color2 = (disabled)
                    ? secondaryTextColor
                    : (!isShort)
                    ? (negativeRedColor)
                    : (buyBlueColor);
            closePositionButton.setTextColor(color2);
            ViewUtils.setVisibleOrGone(closePositionButton, !disabled);

            closeSideButton.setTextColor(color2);
            ViewUtils.setVisibleOrGone(closeSideButton, !disabled);
        }
    }

}
