/*
 * Holds one PDF modification as the string sent in a command request, built from a type and up to
 * two numbers.
 */
package app.pdf;

import static app.LogUtils.equalsValue;
import static app.LogUtils.logFailure;

public class PdfMod {

	public final static PdfMod reset = new PdfMod("reset");
	private String value;

	public String getValue() {
		return value;
	}

	private PdfMod(String mod) {
		value = mod;
	}

	/**
	 * When a parameter is missing, the value stays null and only a log entry is made. For example,
	 * VOL 0.2 gives "vol:0.2" and COMBO 0.2, 1.5 gives "vol:0.2|shift:1.5". RESET needs no
	 * parameters.
	 */
	public PdfMod(Double paramOne, Double paramTwo, PdfMod.PdfModType type) {
		if (type == PdfModType.COMBO && (paramOne == null || paramTwo == null)) {
			logFailure("Missing paramOne and/or paramTwo for pdf mod type:" + type);
		} else if (type != PdfModType.RESET && paramOne == null) {
			logFailure("Missing paramOne for pdf mod type:" + type);
		} else {
			switch (type) {
			case BAR:
				value = "bar:"+paramOne+"#"+paramTwo;
				break;
			case COMBO:
				value = "vol:" + paramOne + "|shift:" + paramTwo;
				break;
			case VOL:
				value = "vol:"+paramOne;
				break;
			case SHIFT:
				value = "shift:"+paramOne;
				break;
			case RESET:
				value = "reset";
				break;
			default:
				logFailure("Unknown PDF mod Type");
				value = null;
			}
		}
	}

	public boolean isReset() {
		// True for the shared reset constant and for any mod built with type RESET, since both
		// hold "reset".
		return equalsValue(value, reset.getValue());
	}

	public enum PdfModType {
		BAR, VOL, SHIFT, COMBO, RESET
	}

}
