/*
 * Enumerates key types, each pairing a version string with a display label. fromVersion maps a
 * version string back to its constant, and toString joins both parts as version:label.
 */
package AlvoVik;

/**
 * Represents the different types of keys available, each with a version
 * number and a label.
 *
 */
public enum KeyEdition
{
		IBTK("6","TEMP"),
		BINGO("3","BRONZE"),
		SWTK("4.1","SILVER"),
		PLAT("5","PLATINUM"),
		SWCR("5.1","GOLD"),
		IBKEYa("5.2a","ANDROID"),
		IBKEYi("5.2i","iOS"),
		SMS("4.2","SMS");

	private final String version;
	private final String label;
	
	private KeyEdition(String versionNumber, String versionLabel)
	{
		this.version = versionNumber;
		this.label = versionLabel;
	}
	public String getVersion()
	{
		return version;
	}
	/**
	 * Scans the constants in order and compares case-insensitively, so "5.2A" finds IBKEYa. An
	 * unmatched string, null included, throws IllegalArgumentException.
	 */
	public static KeyEdition fromVersion(String ver) {
	    for (KeyEdition e : KeyEdition.values())
	    	if (e.version.equalsIgnoreCase(ver)) return e;
	  throw new IllegalArgumentException(
	      "No enum with type " + ver + " was found");
	  }
	/**
	 * For example, SWTK prints as "4.1:SILVER".
	 */
	@Override
	public String toString() {
		return version + ":" + label;
	}
}
