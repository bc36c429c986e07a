package com.connection.fix;

/**
 * One "tag=value" pair of a FIX message.
 */
public class FixField {
    private final String tag;
    private final String value;

    /**
     * Parses "tag=value"; text without '=' gives that text as tag and a null value.
     */
    public FixField(String field) {
        int eq = field == null ? -1 : field.indexOf('=');
        if (eq < 0) {
            this.tag = field;
            this.value = null;
        } else {
            this.tag = field.substring(0, eq);
            this.value = field.substring(eq + 1);
        }
    }

    public FixField(String tag, String value) {
        this.tag = tag;
        this.value = value;
    }

    public String getTag() {
        return tag;
    }

    public String getValue() {
        return value;
    }

    /**
     * The value as an int, or -1 when it is missing or not a number.
     */
    public int getIntValue() {
        try {
            return value == null ? -1 : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    @Override
    public String toString() {
        return tag + "=" + value;
    }
}
