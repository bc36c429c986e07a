/*
 * Shows one position, given as PositionDetails, as a section whose title carries a client code and
 * a coloured bullet. It has no subscription presenter of its own, so the caller pushes data
 * through update. update stores the record, tints the bullet, sets the title and tooltip, and
 * shows exercise/lapse for valid option or warrant positions. It then updates the buttons
 * (expanded only) and the value row. Expanding or collapsing asks the host to refresh its data.
 */
package atws.activity.contractdetails2;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import atws.activity.contractdetails.ExpandablePositionViewHolder;
import atws.app.R;
import atws.helper.ActivityUtils;
import atws.shared.util.ViewUtils;

import contract.ContractDescription2;
import contract.SecType;
import pricing.MarketRecord;
import app.market.PositionDetails;

public class PositionSection extends ZigzagTooltipSection {
    private PositionValueRow valueRow;
    private PositionButtons buttons;
    private View exerciseLapseButton;
    private View bullet;
    /**
     * The details last passed to the buttons, which the close-position click sends with its order
     * row. It stays null until the first expanded update.
     */
    private PositionDetails position;
    private TextView title2;

    /**
     * Passes an empty display title, because update later writes the client code into the title
     * text view.
     */
    private PositionSection(String title, ViewGroup parentContainer, final ContractDetailsHost host, ContractDescription2 row, boolean expandable) {
        super(title, parentContainer, host, row, R.layout.contract_details_section_position, "", expandable);
    }

    public static PositionSection create(String title, ViewGroup parentContainer, final ContractDetailsHost host, ContractDescription2 contract) {
        return new PositionSection(title, parentContainer, host, contract, /* expandable */ true);
    }

    public static PositionSection createFlat(String title, ViewGroup parentContainer, final ContractDetailsHost host, ContractDescription2 contract) {
        return new PositionSection(title, parentContainer, host, contract, /* expandable */ false);
    }

    /**
     * The value row is created here, so update skips it until data has loaded.
     */
    @Override
    protected void onDataLoaded(Object contractDetails2Data) {
        valueRow = new PositionValueRow(getSectionView());
    }

    @Override
    protected View bindTitle(String title) {
        View sectionTitle = super.bindTitle(title);

        ViewGroup extraTitleContainer = (ViewGroup) sectionTitle.findViewById(R.id.sectionTitleExtraContainer);
        LayoutInflater.from(sectionTitle.getContext()).inflate(R.layout.contract_details_section_position_value, extraTitleContainer);

        // The bullet is made visible here, and update later tints its background.
        bullet = sectionTitle.findViewById(R.id.bullet);
        bullet.setVisibility(View.VISIBLE);
        title2 = (TextView) sectionTitle.findViewById(R.id.sectionTitle);

        return sectionTitle;
    }

    @Override
    protected void onContentInflated() {
        super.onContentInflated();

        buttons = new PositionButtons(getSectionView(), getHost());
        exerciseLapseButton = getSectionView().findViewById(R.id.btn_exercise_lapse);
        // Starts hidden, and update shows it only for option or warrant positions with a valid
        // index.
        ViewUtils.setVisibleOrGone(exerciseLapseButton, false);
    }

    /**
     * Returning null means this section does not subscribe by itself, so its data comes only from
     * update calls.
     */
    @Override
    protected SectionSubscriptionBase createPresenter(ContractDetailsHost host) {
        return null;
    }

    public void update(MarketRecord rec, final PositionDetails posDetails) {
        setData(rec);

        // The client limit is used as a colour string. Color.parseColor throws
        // IllegalArgumentException if it is not a valid colour.
        String clientColor = posDetails.getClientLimit();
        if (clientColor != null) {
            Drawable drawable = bullet.getBackground();
            if (drawable != null) {
                // SRC_ATOP tints the bullet drawable's opaque pixels with that colour.
                drawable.setColorFilter(new PorterDuffColorFilter(Color.parseColor(clientColor), PorterDuff.Mode.SRC_ATOP));
            }
        }
        title2.setText(posDetails.getClientCode());

        updateTooltip();

        ViewUtils.setVisibleOrGone(exerciseLapseButton, SecType.fromCode(rec.getSecType()).isOptionOrWarrant() && posDetails.hasValidIndex());

        int computedDisplayState = ActivityUtils.computeDisplayState(rec, rec.getTradingState(), false);
        // Buttons are updated only while expanded, so a collapsed section keeps the last stored
        // position.
        if (isExpanded()) {
            buttons.update(rec, posDetails, computedDisplayState);
        }
        if (valueRow != null) {
            valueRow.update(rec, posDetails, computedDisplayState);
        }
    }

    /**
     * The host refresh runs after the state change, so the refresh sees the new expansion state.
     */
    @Override
    public void setExpanded(boolean expanded) {
        super.setExpanded(expanded);

        getHost().refreshData();
    }

    /**
     * Expanded button row for a position. Close-side is always hidden, and close-position is shown
     * only for tradable positions.
     */
    private class PositionButtons extends ExpandablePositionViewHolder {
        private TextView closePositionButton;
        private TextView closeSideButton;

        private final int buyBlueColor;
        private final int negativeRedColor;

        PositionButtons(View container, final ContractDetailsHost host) {
            super(container);

            closePositionButton = (TextView) container.findViewById(R.id.btn_close_position);
            closePositionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    host.addOrderRow('B', true, position);
                }
            });
            closePositionButton.setVisibility(View.GONE);

            closeSideButton = (TextView) container.findViewById(R.id.btn_close_side);
            closeSideButton.setVisibility(View.GONE);

            buyBlueColor = ViewUtils.getThemeColor(container.getContext(), R.attr.buy_blue_100);
            negativeRedColor = ViewUtils.getThemeColor(container.getContext(), R.attr.negative_red_100);
        }

        void update(MarketRecord rec, PositionDetails posDetails, int computedDisplayState) {
            // Storing the details first means a later close-position click sends this position.
            position = posDetails;

            // Maps position detail values into the base class's generic bindSection slots.
            bindSection(rec, computedDisplayState, posDetails.getFullPath(), posDetails.getAccountPath(), posDetails.getMaxValue(), posDetails.getFupLimit(),
                    posDetails.getClientBalance(), posDetails.getRealizedPl());
            final boolean visible = posDetails.isTradable();
            closePositionButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        @Override
        protected void showPosition(String value, boolean canShowChart) {
            super.showPosition(value, canShowChart);

            // The sign comes from the text, so value must not be null. A non-short value gets red
            // text, and one starting with "-" gets blue text.
            final boolean isShort = value.startsWith("-");
            int color2 = !isShort ? (negativeRedColor) : (buyBlueColor);
            closePositionButton.setTextColor(color2);
        }
    }

}
