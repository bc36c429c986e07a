package alerts;

import app.i18n.AppStrings;
import contract.SecType;

/**
 * Offers the contract-type choices for alert filtering. A fixed table holds the filters, with a
 * catch-all first, and each filter gives a display label and a type code. A lookup maps a label
 * back to a filter and falls back to the catch-all.
 */
public class ContractFilter {
	private static final String ANY_TYPE_LABEL = AppStrings.translate(AppStrings.ANY_WATERMARK);
	private static final ContractFilter ANY_FILTER = new ContractFilter(null);
	private static final ContractFilter[] FILTERS = {ANY_FILTER, new ContractFilter(SecType.STOCK), new ContractFilter(SecType.OPTION, "Option"), new ContractFilter(SecType.FUTURE), new ContractFilter(SecType.FOREX), new ContractFilter(SecType.FUTURE_OPTION, "FutOpt"), new ContractFilter(SecType.CFD), new ContractFilter(SecType.WARRANT), new ContractFilter(SecType.FORWARD), new ContractFilter(SecType.SBL)};

	private SecType contractType;
	private String customLabel;
	
	private ContractFilter(SecType contractType, String customLabel) {
		this.contractType = contractType;
		this.customLabel = customLabel;
	}
	
	private ContractFilter(SecType contractType) {
		this(contractType, null);
	}
	
	/**
	 * The catch-all has no contract type and reports the code "*".
	 */
	public String getTypeCode() {return contractType == null ? "*" : contractType.getCode();}
	@Override
	public String toString() {return contractType == null ? ANY_TYPE_LABEL : customLabel == null ? contractType.getName() : customLabel;}

	public static ContractFilter fromLabel(String label) {
		ContractFilter result = ANY_FILTER;
		
		// Null, the translated catch-all label, or a label that no type's matchesCode accepts all
		// yield the catch-all. Otherwise the first table entry that accepts the label wins.
		if (label != null && !label.equals(ANY_TYPE_LABEL)) {
			for (int i = 0; i < FILTERS.length; i++) {
				if (FILTERS[i].contractType != null && FILTERS[i].contractType.matchesCode(label)) {
					result = FILTERS[i];
					break;
				}
			}
		}
		
		return result;
	}
	
	public static ContractFilter[] values() {
		return FILTERS;
	}
}
