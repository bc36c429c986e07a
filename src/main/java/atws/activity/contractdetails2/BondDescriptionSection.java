/*
 * A bond data section keyed "bond_description" under the localized description title. It lists the
 * compact bond fields while collapsed and the full field list once expanded.
 */
package atws.activity.contractdetails2;

import android.view.ViewGroup;

import atws.app.R;
import atws.shared.lang.ResourceLookup;

import contract.ContractDescription2;

import java.util.List;

public class BondDescriptionSection extends BondDataSection {

    BondDescriptionSection(ViewGroup contractDetails, ContractDetailsHost host,
                           ContractDescription2 cd) {
        super("bond_description", contractDetails, host, cd,
                ResourceLookup.getString(R.string.BOND_DESCRIPTION));
    }

    @Override
    protected List<BondField> getCollapsedItems() {
        return BondField.COMPACT_FIELDS;
    }

    @Override
    protected List<BondField> getExpandedItems() {
        return BondField.FULL_FIELDS;
    }

}
