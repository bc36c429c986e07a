/*
 * Builds a "g" request with a fresh id from assignId, carrying values in the conidex field and
 * requireAll in the dataFlagsExtended field; both fields are always added, whatever their content.
 */
package contract;

import messages.Message2;
import messages.core.FixTags;

public class ContractSearchRequest2 extends Message2 {

    public ContractSearchRequest2() {
        super("g");
    }

    public static ContractSearchRequest2 create(String values, String requireAll) {
        ContractSearchRequest2 r = new ContractSearchRequest2();
        r.assignId();
        r.addField(FixTags.conidex.createField(values));
        r.addField(FixTags.dataFlagsExtended.createField(requireAll));
        return r;
    }
}
