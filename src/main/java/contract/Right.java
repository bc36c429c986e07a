/*
 * Two fixed instances, CALL and PUT, describe an option's right by an internal name and a
 * translated display name, and the private constructor allows no others. isCallName matches only
 * the exact, case-sensitive name "CALL", so "call" or null gives false.
 */
package contract;

import app.i18n.AppStrings;

/**
 * Right of options contract.
 */
public class Right {
	public static final Right CALL = new Right("CALL", AppStrings.translate(AppStrings.STRUCTURED_PRODUCT_CALL));
	public static final Right PUT = new Right("PUT", AppStrings.translate(AppStrings.STRUCTURED_PRODUCT_PUT));

	private static final Right[] values = {CALL, PUT};

	private String name;
	private String displayName;

	public String getName() {
		return name;
	}

	public String getDisplayName() {
		return displayName;
	}

	private Right(String name, String displName) {
		this.name = name;
		displayName = displName;
	}

	public static boolean isCallName(String name) {
		return CALL.getName().equals(name);
	}

	public static Right fromCallFlag(boolean val) {
		return val ? CALL : PUT;
	}

	@Override
	public String toString() {
		return "Right[" + name + ']';
	}
}
