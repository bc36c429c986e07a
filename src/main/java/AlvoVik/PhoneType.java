/*
 * Maps three phone categories to string values that match their constant names.
 */
package AlvoVik;

public enum PhoneType {
    MOBILE("MOBILE"),
    MOBILE_WORK("MOBILE_WORK"),
    MOBILE_OTHER("MOBILE_OTHER");

    private final String value;

    PhoneType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Linear scan with exact, case-sensitive matching; "mobile" or null finds nothing and throws
     * IllegalArgumentException instead of returning null.
     */
    public static PhoneType fromValue(String value) {
        for (PhoneType phoneType : values()) {
            if (phoneType.getValue().equals(value)) {
                return phoneType;
            }
        }
        throw new IllegalArgumentException("Unknown String Value: " + value);
    }
}
