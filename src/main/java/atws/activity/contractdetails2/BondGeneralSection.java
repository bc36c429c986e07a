/*
 * A bond data section keyed "bond_general" under the localized general title. It lists the ratings
 * fields while collapsed and the full ratings list once expanded.
 */
package atws.activity.contractdetails2;

import android.view.ViewGroup;

import atws.app.R;
import atws.shared.lang.ResourceLookup;

import contract.ContractDescription2;

import java.util.List;

public class BondGeneralSection extends BondDataSection {

    BondGeneralSection(ViewGroup contractDetails, ContractDetailsHost host,
                       ContractDescription2 cd) {
        super("bond_general", contractDetails, host, cd,
                ResourceLookup.getString(R.string.BOND_GENERAL));
    }

    @Override
    protected List<BondField> getCollapsedItems() {
        return BondField.RATINGS_FIELDS;
    }

    @Override
    protected List<BondField> getExpandedItems() {
        return BondField.FULL_RATINGS_FIELDS;
    }

}
