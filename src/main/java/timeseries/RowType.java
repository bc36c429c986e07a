/*
 * Enumerates expanded-row kinds, each with a numeric value and a display label that toString
 * returns; NONE uses -1 and an empty label.
 */
package timeseries;

/**
 * Expanded rows témák
 */
public enum RowType {
	NONE(-1, ""), EXPANDED_ROW(0, "Expanded Row"), QUOTE_DETAILS(1, "Quote Details");
	
	private final int m_value;
	private final String m_label;

	public int getValue() {
		return this.m_value;
	}

	public String toString() {
		return this.m_label;
	}
	RowType(int value, String label) {
		m_value = value;
		m_label = label;
	}
}
