package com.connection.fix;

import com.connection.util.BaseUtils;

/**
 * FIX framing: builds "8=FIX.4.1|9=LLLL|35=type|body|10=CCC|" messages (| being SOH) and splits
 * received text into tag/value fields.
 */
public abstract class FixUtils {
    public static final char SOH = '\u0001';
    public static final String SOH_STRING = String.valueOf(SOH);
    public static final String BEGIN_STRING = "FIX.4.1";

    private static final int TAG_BEGIN_STRING = 8;
    private static final int TAG_BODY_LENGTH = 9;
    private static final int TAG_MSG_TYPE = 35;
    private static final int TAG_CHECKSUM = 10;

    /**
     * Receives the fields of a parsed message in order.
     */
    public interface FieldHandler {
        void onField(int tag, String value);
    }

    protected abstract void appendBody(StringBuffer buffer);

    /**
     * Called for a field whose value cannot be sent (null or holding a separator); the field is
     * left out.
     */
    protected abstract void onInvalidField();

    protected void appendField(StringBuffer buffer, int tag, String value) {
        if (value == null || value.indexOf(SOH) >= 0) {
            onInvalidField();
            return;
        }
        buffer.append(tag).append('=').append(value).append(SOH);
    }

    /**
     * Frames the body with the begin string, the body length (from the message type to the end of
     * the body, four digits at least) and the checksum. A null type leaves tag 35 out.
     */
    protected String createMessage(String msgType) {
        StringBuffer body = new StringBuffer();
        if (msgType != null) {
            appendField(body, TAG_MSG_TYPE, msgType);
        }
        appendBody(body);
        return frame(body);
    }

    /**
     * Puts the begin string and body length in front of the body and the checksum after it.
     */
    public static String frame(CharSequence body) {
        StringBuffer message = new StringBuffer();
        message.append(TAG_BEGIN_STRING).append('=').append(BEGIN_STRING).append(SOH);
        message.append(TAG_BODY_LENGTH).append('=').append(BaseUtils.zeroPad(body.length(), 4)).append(SOH);
        message.append(body);
        String sum = BaseUtils.zeroPad(checksum(message), 3);
        message.append(TAG_CHECKSUM).append('=').append(sum).append(SOH);
        return message.toString();
    }

    /**
     * Sum of all characters modulo 256, as FIX tag 10 carries it.
     */
    public static int checksum(CharSequence text) {
        int sum = 0;
        for (int i = 0; i < text.length(); i++) {
            sum += text.charAt(i);
        }
        return sum & 0xFF;
    }

    /**
     * Splits the text at SOH and passes each "tag=value" to the handler. Pieces without '=' or
     * with a tag that is not a number are skipped.
     */
    public static void parseMessage(String text, FieldHandler handler) {
        if (text == null) {
            return;
        }
        int start = 0;
        int length = text.length();
        while (start < length) {
            int end = text.indexOf(SOH, start);
            if (end < 0) {
                end = length;
            }
            int eq = text.indexOf('=', start);
            if (eq > start && eq < end) {
                try {
                    int tag = Integer.parseInt(text.substring(start, eq));
                    handler.onField(tag, text.substring(eq + 1, end));
                } catch (NumberFormatException e) {
                    // not a field
                }
            }
            start = end + 1;
        }
    }

    /**
     * The framing tags (begin string, body length, checksum) are understood without a tag
     * definition.
     */
    public static boolean isAllowedCode(int tag) {
        return tag == TAG_BEGIN_STRING || tag == TAG_BODY_LENGTH || tag == TAG_CHECKSUM;
    }
}
