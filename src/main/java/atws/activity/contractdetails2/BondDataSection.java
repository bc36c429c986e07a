/*
 * Shows a bond's attributes as rows of label and value inside a collapsible section, with a button
 * that switches between a short and a long list of fields. Subclasses supply the two field lists.
 * onDataLoaded caches both lists, and onContentInflated builds the rows from the short list and
 * wires the button. Each tap flips showingMore and rebuilds the rows, and the resubscribe makes
 * getConfig's new field set take effect. The showingMore flag survives recreation through a Bundle
 * entry keyed by the section title.
 */
package atws.activity.contractdetails2;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import atws.app.R;
import contract.ContractDescription2;
import marketdata.Flags;
import pricing.MarketRecord;

import java.util.List;

public abstract class BondDataSection extends ContractDetailsSection {
    /**
     * Replaced by a new BondDataRows on every toggle or restore, so it never outlives one switch
     * between the short and long lists.
     */
    private BondDataRows list;
    private TextView showMoreButton;
    /**
     * The base constructor runs before this initializer, so the flag is reset to false after
     * construction whatever the hooks did.
     */
    private boolean showingMore = false;
    /**
     * Neither list has an initializer, so the values stored during the base constructor are kept.
     */
    private List<BondField> collapsedItems;
    private List<BondField> expandedItems;

    @Override
    public Flags getConfig() {
        // A collapsed section returns an empty Flags, so it asks for no columns; an expanded one
        // asks for the type keys of whichever list is on screen.
        if (isExpanded()) {
            return showingMore ? BondField.toFieldSet(getExpandedItems()) : BondField.toFieldSet(getCollapsedItems());
        }
        return new Flags();
    }

    BondDataSection(String title, ViewGroup contractDetailsList, ContractDetailsHost host, ContractDescription2 dataProvider, String labelString) {
        super(title, contractDetailsList, host, dataProvider, R.layout.contract_details_section_bond_data, labelString);
    }

    @Override
    protected void onDataLoaded(Object data) {
        // The data argument is ignored. The lists are re-read from the subclass each time, so they
        // must be ready when the base constructor calls this, which is before inflateContent.
        collapsedItems = getCollapsedItems();
        expandedItems = getExpandedItems();
    }

    @Override
    protected void onContentInflated() {
        // Always starts from the short list; a restored showingMore is applied later by
        // restoreState through updateList.
        list = new BondDataRows(getHost().getHostActivity(), getSectionView(), collapsedItems, BondDataRows.RowType.VALUE_TYPE);
        showMoreButton = (TextView) getSectionView().findViewById(R.id.show_more_btn);
        showMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flips between the two lists; updateList then rebuilds the rows and the button
                // text.
                showingMore = !showingMore;
                updateList();
            }
        });
    }

    @Override
    public void onDataChanged(MarketRecord record) {
        if (isExpanded() && list != null) {
            list.updateRows(record);
        }
    }

    @Override
    public void saveState(Bundle outState) {
        // Keyed by the section title, so two sections with the same title in one Bundle would
        // overwrite each other.
        outState.putBoolean(getTitle(), showingMore);
    }

    @Override
    public void restoreState(Bundle inState) {
        // Defaults to false (the short list) when the Bundle has no entry for this title.
        showingMore = inState.getBoolean(getTitle(), false);
        updateList();
    }

    protected abstract List<BondField> getCollapsedItems();
    protected abstract List<BondField> getExpandedItems();

    private void updateList() {
        // The rows are rebuilt first so that the resubscribe below requests the columns of the
        // list now on screen.
        list = new BondDataRows(getHost().getHostActivity(), getSectionView(), showingMore ? expandedItems : collapsedItems, BondDataRows.RowType.VALUE_TYPE);
        showMoreButton.setText(showingMore ? R.string.SHOW_LESS : R.string.SHOW_MORE);
        if (getPresenter() != null) {
            getPresenter().resubscribe();
        }
        // Refreshes the cached lists from the subclass after the switch.
        onDataLoaded(getHost().getContract());
    }
}
