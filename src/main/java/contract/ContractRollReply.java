/*
 * Reads a contract roll reply from a FIX message: the old and new conidex, the company name, the
 * description and two expiry types. All fields are taken once in the constructor and cannot change
 * afterwards, and toString lists them for logging.
 */
package contract;

import messages.FixFieldMap;
import messages.MessageProxy;
import messages.core.FixTags;

public class ContractRollReply {

	private final String subType;

	private final String conidexOld;

	private final String conidex;

	private final String companyName;

	private final String description;

	private final Integer expiryType;

	private final Integer expiryTypeNext;


	public String getSubType() {

		return subType;
	}


	public String getConidexOld() {

		return conidexOld;
	}


	public String getConidex() {

		return conidex;
	}


	public String getCompanyName() {

		return companyName;
	}


	public String getDescription() {

		return description;
	}


	public Integer getExpiryType() {

		return expiryType;
	}


	public Integer getExpiryTypeNext() {

		return expiryTypeNext;
	}


	public ContractRollReply(MessageProxy msg) {

		FixFieldMap ff = msg.getFields();
		subType = FixTags.subType.get(ff);
		conidexOld = FixTags.conidexOld.get(ff);
		conidex = FixTags.conidex.getValue(ff);
		companyName = FixTags.companyName.getValue(ff);
		description = FixTags.contractDescription1.getValue(ff);
		expiryType = FixTags.expiryType.get(ff);
		expiryTypeNext = FixTags.expiryTypeNext.get(ff);
	}


	@Override
	public String toString() {

		return "ContractRollReply [m_subType=" + subType + ", m_conidexOld=" + conidexOld + ", m_conidex=" + conidex
				+ ", m_companyName=" + companyName + ", m_description=" + description + ", m_expiryType=" + expiryType
				+ ", m_expiryTypeNext=" + expiryTypeNext + "]";
	}

}
