package alerts;

import app.i18n.AppStrings;

/**
 * Defines a closed set of report types, each with a numeric id, a translated label, a display name
 * and an editable flag. Types are looked up by id or by exact label, and a shorter default list is
 * also offered.
 */
public class MtaReportType {
	public static MtaReportType ACCOUNT_PNL = new MtaReportType(1, AppStrings.translate(AppStrings.PRICE), AppStrings.translate(AppStrings.PRICE_ALERT), true);
	public static MtaReportType POSITION = new MtaReportType(2, AppStrings.translate(AppStrings.UNKNOWN_CONDITION), AppStrings.translate(AppStrings.UNKNOWN_CONDITION), false);
	public static MtaReportType MARGIN = new MtaReportType(3, AppStrings.translate(AppStrings.TIME_CONDITION), AppStrings.translate(AppStrings.TIME_CONDITION), true);
	public static MtaReportType EXPIRY = new MtaReportType(4, AppStrings.translate(AppStrings.MARGIN_CUSHION), AppStrings.translate(AppStrings.MARGIN_CUSHION), true);
	public static MtaReportType PRICE = new MtaReportType(5, AppStrings.translate(AppStrings.TRADE), AppStrings.translate(AppStrings.TRADE_ALERT), true);
	public static MtaReportType CHANGE = new MtaReportType(6, AppStrings.translate(AppStrings.VOLUME_CONDITION), AppStrings.translate(AppStrings.VOLUME_CONDITION), false);
	public static MtaReportType VOLUME = new MtaReportType(7, AppStrings.translate(AppStrings.PERCENT_CHANGE), AppStrings.translate(AppStrings.PERCENT_CHANGE), false);
	public static MtaReportType POSITION_LABEL = new MtaReportType(8, "MTA position", "MTA position", false);
	public static MtaReportType ACCOUNT_LABEL = new MtaReportType(9, "MTA account", "MTA Daily PNL", false);
	/**
	 * This is the lookup order for fromId and fromLabel; it holds all nine constants, but not in
	 * id order.
	 */
	private static MtaReportType[] ALL_VALUES = {ACCOUNT_PNL, POSITION, MARGIN, PRICE, EXPIRY, CHANGE, ACCOUNT_LABEL, POSITION_LABEL, VOLUME};
	/**
	 * getDefaultValues returns this array as is, so callers share it and a change to it shows up
	 * for every caller.
	 */
	private static MtaReportType[] DEFAULT_VALUES = {ACCOUNT_PNL, PRICE, EXPIRY, MARGIN};
	private final int id;
	private final String label;
	private final String displayName;
	private final boolean editable;
	
	public int getId() {return id;}
	public String getLabel() {return label;}
	public String getDisplayName() {return displayName;}
	public boolean isEditable() {return editable;}

	private MtaReportType(int id, String label, String displayName, boolean editable) {
		this.id = id;
		this.label = label;
		this.displayName = displayName;
		this.editable = editable;
	}
	
	public static MtaReportType[] getDefaultValues() {return DEFAULT_VALUES;}

	/**
	 * Linear scan; an id outside 1 to 9, e.g. fromId(10), gives null.
	 */
	public static MtaReportType fromId(int id) {
		for (int i = 0; i < ALL_VALUES.length; i++) {
			if (ALL_VALUES[i].getId() == id) return ALL_VALUES[i];
		}
		
		return null;
	}

	/**
	 * Compares each stored label with equals, so a null argument never matches and gives null. If
	 * two translated labels came out equal, the one earlier in ALL_VALUES would be returned.
	 */
	public static MtaReportType fromLabel(String label) {
		for (int i = 0; i < ALL_VALUES.length; i++) {
			if (ALL_VALUES[i].getLabel().equals(label)) return ALL_VALUES[i];
		}
		
		return null;
	}
	
	@Override
	public String toString() {return getLabel();}
}
