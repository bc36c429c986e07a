/*
 * Shows a bond's yes/no features as icon rows, with a "none" label in the section title when no
 * feature holds. onDataLoaded sets the field list, bindTitle adds the none label and finds the
 * indicator, and onContentInflated builds boolean rows from that list. Each onDataChanged then
 * toggles the none label, the indicator and expandability from anyRowTrue, refreshing the rows
 * only while the section is expanded.
 */
package atws.activity.contractdetails2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import atws.app.R;
import atws.shared.lang.ResourceLookup;
import atws.shared.util.ViewUtils;

import contract.ContractDescription2;

import marketdata.Flags;

import pricing.MarketRecord;

import java.util.List;

public class BondFeaturesSection extends ContractDetailsSection {
    private List<BondField> items;
    private BondDataRows columns;
    private View noneLabel;
    private View indicatorView;

    @Override
    protected void onDataLoaded(Object cd) {
        items = BondField.FEATURE_FIELDS;
    }

    BondFeaturesSection(ViewGroup contractDetails, ContractDetailsHost host, ContractDescription2 cd) {
        super("bond_features", contractDetails, host, cd,
                R.layout.contract_details_section_bond_features,
                ResourceLookup.getString(R.string.BOND_FEATURES));
    }

    @Override
    protected View bindTitle(String chevronId) {
        View result = super.bindTitle(chevronId);
        ViewGroup extraContainer = (ViewGroup) result.findViewById(R.id.sectionTitleExtraContainer);
        LayoutInflater inflater = LayoutInflater.from(result.getContext());
        // The none label is inflated into the title's extra container so it shows even while the
        // section content is collapsed.
        inflater.inflate(R.layout.contract_details_section_bonds_features_none, extraContainer);
        noneLabel = extraContainer.findViewById(R.id.none_label);
        indicatorView = result.findViewById(R.id.sectionIndicator);
        return result;
    }

    @Override
    protected void onContentInflated() {
        // The rows are built from items, so onDataLoaded must already have set that list.
        columns = new BondDataRows(getHost().getHostActivity(),
                getSectionView(), items, BondDataRows.RowType.BOOLEAN_TYPE);
    }

    @Override
    public void onDataChanged(MarketRecord data) {
        // Updates before the content is inflated are skipped, as the rows do not exist yet.
        if (columns == null) {
            return;
        }
        boolean visible = columns.anyRowTrue(data);
        ViewUtils.setVisible(noneLabel, !visible);
        ViewUtils.setVisible(indicatorView, visible);
        // With no true feature the section cannot be expanded, leaving only the none label
        // visible.
        setExpandable(visible);
        // Collapsed sections skip the row refresh; the rows are refreshed by the next change that
        // arrives while expanded.
        if (visible && isExpanded() && columns != null) {
            columns.updateRows(data);
        }
    }

    @Override
    public Flags getConfig() {
        // The market data requested for this section is exactly the feature field list set in
        // onDataLoaded.
        return BondField.toFieldSet(items);
    }
}
