package alerts;

/**
 * Kind of an alert condition, by the code the server uses for it.
 */
public enum ConditionType {
    PRICE(MtaReportType.PRICE.getId());

    private final int code;

    ConditionType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public static ConditionType fromCode(int code) {
        for (ConditionType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        return null;
    }
}
