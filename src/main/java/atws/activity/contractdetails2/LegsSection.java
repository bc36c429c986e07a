/*
 * Contract details section that shows combo legs. The leg text is split into rows on "<br>" and
 * into cells on spaces; each row is inflated into a container with BUY and SELL cells coloured,
 * and the title header shows the leg count. bindTitle inflates that header, onDataLoaded reads the
 * colours and the initial text, onContentInflated fills the container and wires the details
 * button, and onDataChanged redraws when the text changes. onDataLoaded reads headerView, so
 * bindTitle must have run before it.
 */
package atws.activity.contractdetails2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.LogUtils;

import atws.app.R;
import atws.shared.lang.ResourceLookup;
import atws.shared.persistent.CdSectionWrapperId;
import atws.shared.ui.table.AdjustableTextView;
import atws.shared.util.ViewUtils;

import contract.ContractDescription2;

import marketdata.ColumnIds;
import marketdata.Flags;

import pricing.MarketRecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LegsSection extends ContractDetailsSection {
    public static CdSectionWrapperId sectionType = CdSectionWrapperId.LEG;
    /**
     * Fields this section asks for through getConfig.
     */
    private static final Flags FIELDS = new Flags(ColumnIds.FIELD_15, ColumnIds.FIELD_16, ColumnIds.FIELD_51);

    private LinearLayout legsContainer;
    private TextView legsCountView;
    private View headerView;
    private Button legsButton;
    private String legsText;
    private int buyColor;
    private int sellColor;

    LegsSection(ViewGroup parent, ContractDetailsHost host, ContractDescription2 data) {
        super(sectionType.getName(), parent, host, data, R.layout.contract_details_section_legs, sectionType.getTitleId());
    }

    @Override
    protected void onDataLoaded(Object source) {
        // Stored for later populateLegs calls; until this runs both colours are 0.
        buyColor = ViewUtils.getThemeColor(getHost().getHostActivity(), R.attr.buy_blue_100);
        sellColor = ViewUtils.getThemeColor(getHost().getHostActivity(), R.attr.negative_red_100);

        legsCountView = (TextView) headerView.findViewById(R.id.legs_sum);
        legsText = getDataProvider().getLegsText();
        List<List<String>> legs = parseLegs(legsText);
        // The count is set only when at least one leg parses; otherwise the header keeps its
        // previous text.
        if (legs.size() > 0 && legsCountView != null) {
            legsCountView.setText("" + legs.size());
        }
    }

    @Override
    protected View bindTitle(String sectionName) {
        View titleView = super.bindTitle(sectionName);
        ViewGroup titleExtra = (ViewGroup) titleView.findViewById(R.id.sectionTitleExtraContainer);
        // Inflated into the title's extra container and kept, so onDataLoaded can find legs_sum in
        // it.
        headerView = LayoutInflater.from(titleView.getContext()).inflate(R.layout.combo_legs_section_header, titleExtra);
        return titleView;
    }

    @Override
    protected void onContentInflated() {
        View sectionView = getSectionView();
        legsContainer = (LinearLayout) sectionView.findViewById(R.id.legs_details_description);
        legsButton = (Button) sectionView.findViewById(R.id.legs_details_button);
        legsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getHost().showLegsDetails();
            }
        });
        // Uses the text saved by onDataLoaded; null text parses to an empty list and draws
        // nothing.
        populateLegs(parseLegs(legsText));
    }

    @Override
    public Flags getConfig() {
        return FIELDS;
    }

    @Override
    public void onDataChanged(MarketRecord source) {
        String legs = source.getLegsText();
        // Ignored until the content is inflated, since legsContainer is null before that. The
        // stored text is compared with the normalized new text, but the raw text is what gets
        // stored. A new text with no legs leaves the old rows shown.
        if (legsContainer != null && !LogUtils.equalsOrBothEmpty(legsText, LogUtils.normalize(legs))) {
            legsText = legs;
            List<List<String>> parsedLegs = parseLegs(legsText);
            if (parsedLegs.size() > 0) {
                populateLegs(parsedLegs);
            }
        }
    }

    private void populateLegs(List<List<String>> parsedLegs) {
        if (parsedLegs.size() > 0) {
            if (legsCountView != null) {
                legsCountView.setText("" + parsedLegs.size());
            }
            fillLegsContainer(legsContainer, parsedLegs, buyColor, sellColor);
        }
    }

    /**
     * Does nothing for a null container or list. It clears the container and inflates one row per
     * leg, filling min(child count, token count) cells. For example, a row with 4 children and a
     * leg "BUY 1 X 150 C" shows only the first 4 tokens, and any children beyond the token count
     * keep their layout visibility.
     */
    public static void fillLegsContainer(ViewGroup container, List<List<String>> parsedLegs, int buyColor, int sellColor) {
        if (container == null || parsedLegs == null) {
            return;
        }
        Context context = container.getContext();
        container.removeAllViews();
        for (List<String> leg : parsedLegs) {
            LinearLayout row = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.combo_legs_details, container, false);
            int size = Math.min(row.getChildCount(), leg.size());
            for (int i = 0; i < size; i++) {
                AdjustableTextView value = (AdjustableTextView) row.getChildAt(i);
                String text = leg.get(i);
                // Cells are compared against the localized BUY and SELL strings; any other text
                // keeps the layout colour.
                if (LogUtils.equalsIgnoreEmpty(text, ResourceLookup.getString(R.string.BUY))) {
                    value.setTextColor(buyColor);
                } else if (LogUtils.equalsIgnoreEmpty(text, ResourceLookup.getString(R.string.SELL))) {
                    value.setTextColor(sellColor);
                }
                value.setText(text);
                value.setVisibility(View.VISIBLE);
            }
            container.addView(row);
        }
    }

    /**
     * Null text gives an empty list. For example, "BUY 1 A<br>SELL 2 B" gives [[BUY, 1, A], [SELL,
     * 2, B]], and repeated spaces produce empty tokens that take up cells.
     */
    public static List<List<String>> parseLegs(String text) {
        List<List<String>> parsed = new ArrayList<List<String>>();
        if (text != null) {
            String[] legs = text.split("<br>");
            if (legs != null) {
                for (String leg : legs) {
                    String[] features = leg.split(" ");
                    if (features != null) {
                        parsed.add(new ArrayList<String>(Arrays.asList(features)));
                    }
                }
            }
        }
        return parsed;
    }
}
