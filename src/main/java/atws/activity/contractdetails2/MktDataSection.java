/*
 * Shows the market-data section of contract details. A one-value summary row is always visible,
 * and a multi-column table appears while the section is expanded. onDataLoaded chooses the field
 * lists by security type and derives the requested field sets for both states. onContentInflated
 * then builds the table from the fields that are not in the summary. Each onDataChanged call
 * updates the summary row, and it updates the table only when the section is expanded and the
 * table exists.
 */
package atws.activity.contractdetails2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.LogUtils;

import atws.app.R;
import atws.helper.ActivityUtils;
import atws.shared.persistent.CdSectionWrapperId;
import atws.shared.lang.ResourceLookup;
import atws.shared.util.ViewUtils;

import contract.ContractDescription2;
import contract.SecType;
import pricing.MarketRecord;
import pricing.TradingControl;
import marketdata.Flags;

import java.util.ArrayList;
import java.util.List;

class MktDataSection extends ContractDetailsSection {
    /**
     * Supplies the section name and title id used by the constructor.
     */
    public static CdSectionWrapperId dataType = CdSectionWrapperId.MKT_DATA;
    private MktDataTable table;
    private List<ContractDetailsField> allFields;
    /**
     * All chosen fields minus the summary fields. This list is handed to MktDataTable, which may
     * remove entries from it.
     */
    private List<ContractDetailsField> tableFields;
    private List<ContractDetailsField> summaryFields;
    private Flags expandedConfig;
    private Flags collapsedConfig;
    private MktDataRow summaryRow;

    /**
     * Requests every field while expanded and only the summary fields while collapsed.
     */
    @Override
    public Flags getConfig() {
        return isExpanded()
                ? expandedConfig
                : collapsedConfig;
    }

    MktDataSection(ViewGroup parentContainer, ContractDetailsHost hostView, ContractDescription2 contract) {
        super(dataType.getName(), parentContainer, hostView, contract, R.layout.contract_details_section_mkt_data, dataType.getTitleId());
    }

    @Override
    protected void onDataLoaded(Object contractDetails2Data) {
        // The field lists depend only on the security type reported by the data provider.
        final SecType secType = SecType.fromCode(getDataProvider().getSecType());

        if (secType.equals(SecType.STOCK) || secType.equals(SecType.CFD)) {
            allFields = ContractDetailsField.defaultFields;
            summaryFields = ContractDetailsField.historicVolFields;
        } else if (secType.equals(SecType.FUTURE)) {
            allFields = ContractDetailsField.indexFields;
            summaryFields = ContractDetailsField.emptyFields;
        } else if (secType.equals(SecType.OPTION) || secType.equals(SecType.FUTURE_OPTION) || secType.equals(SecType.BAG)) {
            allFields = ContractDetailsField.greeksFields;
            summaryFields = ContractDetailsField.deltaOnlyFields;
        } else if (secType.equals(SecType.INDEX)) {
            allFields = ContractDetailsField.optionFields;
            summaryFields = ContractDetailsField.bondHistoricFields;
        } else if (secType.equals(SecType.WARRANT) || secType.equals(SecType.IOPTION)) {
            allFields = ContractDetailsField.equityFields;
            summaryFields = ContractDetailsField.noFields;
        } else if (secType.equals(SecType.FOREX) || secType.equals(SecType.COMMODITY)) {
            allFields = ContractDetailsField.rangeFields;
            summaryFields = ContractDetailsField.closeOnlyFields;
        }else {
            allFields = new ArrayList<ContractDetailsField>();
            summaryFields = new ArrayList<ContractDetailsField>();
            getSectionView().setVisibility(View.GONE);
        }

        // A new list is built so that removeAll does not change the shared field list assigned
        // above.
        tableFields = new ArrayList<ContractDetailsField>(allFields);
        tableFields.removeAll(summaryFields);
        // Both configurations are derived from the lists, so a type with empty summary fields
        // requests nothing while collapsed.
        expandedConfig = ContractDetailsField.toRequestIds(allFields);
        collapsedConfig = ContractDetailsField.toRequestIds(summaryFields);

        // The summary row shows only the first summary field. Any further summary fields are
        // requested but not displayed here.
        summaryRow = new MktDataRow(getSectionView(), summaryFields);
    }

    @Override
    protected View bindTitle(String title) {
        View sectionTitle = super.bindTitle(title);

        ViewGroup extraTitleContainer = (ViewGroup) sectionTitle.findViewById(R.id.sectionTitleExtraContainer);
        LayoutInflater.from(sectionTitle.getContext()).inflate(R.layout.contract_details_section_mkt_data_value, extraTitleContainer);

        return sectionTitle;
    }

    @Override
    protected void onContentInflated() {
        // Needs tableFields from onDataLoaded, so data must load before the content is inflated.
        table = new MktDataTable(getHost(), getDataProvider(), tableFields);
    }

    @Override
    public void onDataChanged(MarketRecord rec) {
        // The display state is computed once and shared by the summary row and the table, so both
        // use the same colours.
        final int stateToUse = ActivityUtils.computeDisplayState(rec, rec.getTradingState(), false);
        summaryRow.update(rec, stateToUse);
        if (isExpanded() && table != null) {
            table.update(rec, stateToUse);
        }
    }

    /**
     * Label/value pair showing a single field, hidden until that field yields a non-empty value.
     */
    private class MktDataRow {

        private final TextView valueView;

        private ContractDetailsField field;

        private final TextView labelView;
        private final int haltedBg;
        private final int delayedBg;
        private final int primaryFg;
        private final int haltedFg;
        private final int frozenFg;

        MktDataRow(View container, List<ContractDetailsField> fields) {
            valueView = (TextView) container.findViewById(R.id.value);
            labelView = (TextView) container.findViewById(R.id.label);

            // With no fields, field stays null and update writes an empty string.
            if (fields.size() > 0) {
                field = fields.get(0);
                labelView.setText(field.getLabelResId());
            }

            valueView.setVisibility(View.GONE);
            labelView.setVisibility(View.GONE);

            final Context ctx = container.getContext();
            haltedBg = ViewUtils.getThemeColor(ctx, R.attr.halted_bg);
            delayedBg = ViewUtils.getThemeColor(ctx, R.attr.delayed_bg);
            primaryFg = ViewUtils.getThemeColor(ctx, R.attr.primary_text);
            haltedFg = ViewUtils.getThemeColor(ctx, R.attr.halted_fg);
            frozenFg = ViewUtils.getThemeColor(ctx, R.attr.frozen_fg);
        }

        void update(MarketRecord rec, int stateToUse) {
            final String value = (field != null) ? field.getValue(rec) : "";
            // Visibility is only switched on here. A later empty value leaves both views visible
            // with empty text.
            if (LogUtils.isNotEmpty(value)) {
                valueView.setVisibility(View.VISIBLE);
                labelView.setVisibility(View.VISIBLE);
            }
            valueView.setText(value);
            applyColors(valueView, stateToUse);
        }

        private void applyColors(TextView view, int stateToUse) {
            // State 5 counts as halted only when the session is not read-only. State 1 selects the
            // delayed background, and state 6 selects the frozen text colour when not halted.
            final boolean halted = stateToUse == 5 && !TradingControl.getInstance().getReadOnlyState().isReadOnly();
            // set actual colors
            view.setBackgroundColor(stateToUse == 1 ? delayedBg : halted ? haltedBg : ResourceLookup.getColor(R.color.transparent_black));
            view.setTextColor(halted ? haltedFg : stateToUse == 6 ? frozenFg : primaryFg);

        }
    }
}
