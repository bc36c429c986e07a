/*
 * Defines a fixed set of named column identifiers. Each is keyed by a code string and registered
 * in a static map when the class loads, so fromName can turn a code back into its constant. The
 * constructor is private and each constant is created once, so the constants can be compared by
 * identity.
 */
package app.pdf;

import java.util.HashMap;

public class PdfColumnId {

	/**
	 * This map must be declared before the constants. Static fields are initialised in textual
	 * order, and each constant's constructor writes into this map, which would otherwise still be
	 * null.
	 */
	private final static HashMap<String, PdfColumnId> registry = new HashMap<String, PdfColumnId>();

	public static final PdfColumnId strategy = new PdfColumnId("PS_STRATEGY");	
	public static final PdfColumnId expectedProfit = new PdfColumnId("PS_EXPECTED_PROFIT");	
	public static final PdfColumnId sharpeRatio = new PdfColumnId("PS_SHARPE_RATIO");
	public static final PdfColumnId price = new PdfColumnId("PS_PRICE");	
	public static final PdfColumnId probProfit = new PdfColumnId("PS_PROBPROFIT");
	public static final PdfColumnId maximumReturn = new PdfColumnId("PS_MAXIMUM_RETURN");
	public static final PdfColumnId maximumPctReturn = new PdfColumnId("PS_MAXIMUM_PCT_RETURN");	
	public static final PdfColumnId probMaxProfit = new PdfColumnId("PS_PROBMAXPROFIT");	
	public static final PdfColumnId maximumLoss = new PdfColumnId("PS_MAXIMUM_LOSS");
	public static final PdfColumnId maximumPctLoss = new PdfColumnId("PS_MAXIMUM_PCT_LOSS");	
	public static final PdfColumnId probMaxLoss = new PdfColumnId("PS_PROBMAXLOSS");
	public static final PdfColumnId marginImpact = new PdfColumnId("PS_MARGIN_IMPACT");
	public static final PdfColumnId delta = new PdfColumnId("PS_DELTA");
	public static final PdfColumnId returnRisk = new PdfColumnId("PS_RETURN_RISK");
	public static final PdfColumnId breakEven = new PdfColumnId("PS_BREAK_EVEN");

	public static final PdfColumnId action = new PdfColumnId("PD_ACTION");
	public static final PdfColumnId ratio = new PdfColumnId("PD_RATIO");
	public static final PdfColumnId expiry = new PdfColumnId("PD_EXPIRY");
	public static final PdfColumnId strike = new PdfColumnId("PD_STRIKE");
	public static final PdfColumnId type = new PdfColumnId("PD_TYPE");
	public static final PdfColumnId optionDelta = new PdfColumnId("PD_DELTA");
	public static final PdfColumnId bidAsk = new PdfColumnId("PD_BID_ASK");
	public static final PdfColumnId size = new PdfColumnId("PD_SIZE");
	public static final PdfColumnId dataIndicator = new PdfColumnId("PD_DATA_INDICATOR");
	
	
	
	private final String code;

	private PdfColumnId(String code) {
		this.code = code;
		// Because registration happens here, a duplicate code would replace the earlier constant
		// in the lookup.
		registry.put(code, this);
	}

	public static PdfColumnId fromName(String name) {
		// Returns null for any code that is not among the constants.
		return registry.get(name);
	}

	@Override
	public String toString() {
		// The text is "PdfColId:" followed by the code, for example "PdfColId:PS_PRICE".
		return "PdfColId:" + code;
	}


}
