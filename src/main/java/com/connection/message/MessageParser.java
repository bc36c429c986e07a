/*
 * Frames and dispatches secure messages. parseLength and writeLength read and write a 4-byte
 * length placed after the marker. parseMessage decodes the text, reads the version and the type,
 * and hands a ParsedMessage to the SecureSessionHandler method chosen by the type.
 */
package com.connection.message;

import com.connection.auth2.AuthMessage;
import com.connection.auth2.AuthenticationMessage;
import com.connection.util.CharSetTokenizer;

public class MessageParser {
    /**
     * Needs at least 8 bytes. The stored length excludes the marker and the length bytes, so 8 is
     * added back; a stored 20 gives 28.
     */
    public int parseLength(byte[] blob) {
        byte[] lengthBlob = new byte[4];
        for(int i = 0; i < 4; i++) {
            lengthBlob[i] = blob[MessageHeader.HASHES.length() + i];
        }
        return AuthenticationMessage.bytesToInt(lengthBlob) + 8;
    }

    public static void writeLength(byte[] blob, boolean secure) {
        // Secure blobs have the 4-byte marker before the length slot, so 8 bytes are excluded and
        // the length goes at offset 4; otherwise the length goes at offset 0 and only its own 4
        // bytes are excluded.
        byte[] lengthBlob = AuthMessage.intToBytes(blob.length - (secure? 8 : 4));
        for(int i = 0; i < 4; i++) {
            blob[(secure ? MessageHeader.HASHES.length() : 0) + i] = lengthBlob[i];
        }
    }

    private static String extractString(byte[] blob, int blobLen) {
        // Skips the 8 framing bytes and decodes the rest with the platform default charset.
        return new String(blob, 8, blobLen - 8);
    }

    public void parseMessage(byte[] buffer, int blobLen, boolean secure, SecureSessionHandler secureHandler) {
        String str;
        // Non-secure buffers have no framing prefix and are decoded from the start.
        if(secure) {
            str = extractString(buffer, blobLen);
        } else {
            str = new String(buffer, 0, blobLen);
        }
        final CharSetTokenizer fields = new CharSetTokenizer(str, MessageHeader.SEPARATOR);
        final String versionStr = fields.nextToken();
        // Throws NumberFormatException if the second field is not an integer.
        final int msgType = Integer.parseInt(fields.nextToken());

        // The delimiter locates the payload: for text 8;533;abc it is ;533; at position 1, so the
        // payload starts at 1 + 5 = 6; position is -1 when it is absent.
        String delim = MessageHeader.SEPARATOR + msgType + MessageHeader.SEPARATOR;
        int pos = str.indexOf(delim);
        MessageParser.ParsedMessage message = new MessageParser.ParsedMessage(str, delim, pos, fields, msgType, versionStr);

        switch (msgType) {
            case MessageHeader.NS_SECURE_START:
                secureHandler.handleSecureStart(message);
                break;
            case MessageHeader.NS_ERROR_RESPONSE:
                secureHandler.handleErrorResponse(message);
                break;
            case MessageHeader.NS_SECURE_ERROR:
                secureHandler.handleSecureError(message);
                break;
            case MessageHeader.NS_SECURE_REDIRECT:
                secureHandler.handleRedirect(message);
                break;
            case MessageHeader.NS_SECURE_MESSAGE:
                secureHandler.handleUnexpected(message);
                break;
            default:
                secureHandler.handleUnknown(message);
                break;
        }
    }

    public static class ParsedMessage {
        private final String text;
        private final String delimiter;
        private final int position;
        /**
         * This tokenizer has already consumed the version and the type, so each nextToken call in
         * a handler reads the next field after the type, in order and only once.
         */
        private final CharSetTokenizer fields;
        private final int msgType;
        private final String versionStr;

        public String getText() {
            return text;
        }

        public String getDelimiter() {
            return delimiter;
        }

        public int getPosition() {
            return position;
        }

        public CharSetTokenizer getFields() {
            return fields;
        }

        private ParsedMessage(final String text, final String delimiter, final int position, final CharSetTokenizer fields, int msgType, String versionStr) {
            this.text = text;
            this.delimiter = delimiter;
            this.position = position;
            this.fields = fields;
            this.msgType = msgType;
            this.versionStr = versionStr;
        }

        @Override
        public String toString() {
            return String.format(
                    "str=%s delim=%s pos=%s msgType=%s versionStr=%s",
                    text,
                    delimiter,
                    position,
                    msgType,
                    versionStr
            );
        }
    }

}
