/*
 * Builds a search request message that carries a contract's conid, a month and a security type
 * code. create assigns the message id before it adds the three fields, and secType.toString()
 * yields the type's code, such as "STK".
 */
package contract;

import messages.Message2;
import messages.core.FixTags;

/**
 * Contract search request by conid, security type and month.
 */
public class ContractSearchRequest extends Message2 {
	public ContractSearchRequest() {
		super("f");
	}

	public static ContractSearchRequest create(String conid, SecType secType, String month) {
		ContractSearchRequest result = new ContractSearchRequest();
		result.assignId();
		result.add(FixTags.conidex.create(conid));
		result.add(FixTags.months.create(month));
		result.add(FixTags.secType.create(secType.toString()));
		return result;
	}
}
