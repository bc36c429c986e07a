/*
 * Parses one expiry token of the form "expiry#flags".
 */
package app.pdf;

public class PdfExpiry {

	private final String expiry;
	private final boolean defaultExpiry;
	private final boolean regular;

	public boolean isRegular() {
		return regular;
	}

	public boolean isDefaultExpiry() {
		return defaultExpiry;
	}

	public String getExpiry() {
		return expiry;
	}

	PdfExpiry(String string) {
		String[] tokens = string.split("#");
		expiry = tokens[0];
		// The flags are the letters after '#'. 'd' marks the default expiry and 'r' a regular one,
		// so "A#dr" sets both and "A" sets neither.
		defaultExpiry = tokens.length> 1 ? tokens[1].indexOf("d") > -1 : false;
		regular = tokens.length > 1 ? tokens[1].indexOf("r") > -1 : false;

	}

	@Override
	public String toString() {
		return "PdfExpiry [m_regular=" + regular + ", m_defaultExp="
				+ defaultExpiry + ", m_exp=" + expiry + "]";
	}
}
