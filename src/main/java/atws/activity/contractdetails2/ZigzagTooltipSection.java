/*
 * Base for sections with a tooltip strip that a tap toggles between one line and unlimited lines.
 * setData stores the record, updateTooltip shows its tooltip text, and the click handler reads the
 * same record. The tooltip views are looked up when content inflates, which happens during the
 * base constructor.
 */
package atws.activity.contractdetails2;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import atws.app.R;
import atws.shared.util.VisibilityHelper;
import contract.ContractDescription2;
import pricing.MarketRecord;
import app.LogUtils;

/**
 * Section with a zigzag tooltip that expands or collapses on click.
 */
public abstract class ZigzagTooltipSection extends ContractDetailsSection {

    private View tooltipView;
    private TextView tooltipText;
    /**
     * Null until setData; both the click handler and updateTooltip check for that.
     */
    private MarketRecord data;

    public void setData(MarketRecord data) {
        this.data = data;
    }

    public ZigzagTooltipSection(String title, ViewGroup contractDetailsList, ContractDetailsHost host, ContractDescription2 dataProvider, int contentLayoutId, String labelString, boolean expandable) {
        super(title, contractDetailsList, host, dataProvider, contentLayoutId, labelString, expandable);
    }

    @Override
    protected void onContentInflated() {
        setupTooltip();
    }

    protected void setupTooltip() {
        // The section layout must contain zigzagTooltip with a tooltip TextView inside it, or the
        // lookups fail during construction.
        tooltipView = getSectionView().findViewById(R.id.zigzagTooltip);
        tooltipText = (TextView) tooltipView.findViewById(R.id.tooltip);
        tooltipView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (LogUtils.isNotEmpty(data != null ? data.getDisplayTooltip() : null)) {
                    tooltipText.setMaxLines(tooltipText.getMaxLines() == 1 ? Integer.MAX_VALUE : 1);
                }
            }
        });
    }

    protected void updateTooltip() {
        // Without data the tooltip is left exactly as it was.
        if (data != null) {
            String tooltip = data.getDisplayTooltip();
            // The text is set only when the helper reports the view as shown for this tooltip.
            if (VisibilityHelper.setVisibleIfEligible(tooltipView, tooltip)) {
                tooltipText.setText(tooltip);
            }
        }
    }
}
