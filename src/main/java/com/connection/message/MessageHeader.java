/*
 * Common text header for framed secure messages: a four-character marker, a four-character length
 * slot, then the version and the message type, each followed by a semicolon. Subclasses append
 * their own fields after it.
 */
package com.connection.message;

public class MessageHeader {

    /**
     * Message type codes that MessageParser.parseMessage dispatches on.
     */
    public static final int NS_SECURE_START = 533;
    public static final int NS_SECURE_MESSAGE = 534;
    public static final int NS_SECURE_ERROR = 535;

    public static final int NS_SECURE_REDIRECT = 524;
    public static final int NS_ERROR_RESPONSE = 519;

    /**
     * Marker at the start of each framed message; its length of 4 is the offset of the length slot
     * that MessageParser reads and writes.
     */
    public static final String HASHES = "#%#%";
    public static final String SEPARATOR = String.valueOf(';');

    int getVersion() {
        return version;
    }

    private final int msgType;
    private final int version;

    MessageHeader(int msgType, int version) {
        this.msgType = msgType;
        this.version = version;
    }

    private String getExtra() {
        return null;
    }

    public String toMessageString() {
        StringBuffer sb = new StringBuffer(HASHES);
        // Placeholder for the 4-byte length, which MessageParser.writeLength overwrites when
        // secure is true; version 8 and type 534 give #%#%00008;534;.
        sb.append("0000");
        if (getExtra() != null)
            sb.append(getExtra());
        sb.append(Integer.toString(version));
        sb.append(SEPARATOR);
        sb.append(Integer.toString(msgType));
        sb.append(SEPARATOR);
        return sb.toString();
    }

    @Override
    public String toString() {
        return toMessageString();
    }

    /**
     * Returns 0 when the two values match and otherwise the first value, never the second.
     */
    int compareField(int field1, int field2) {
        if (field1 == field2)
            return 0;
        return field1;
    }
}
