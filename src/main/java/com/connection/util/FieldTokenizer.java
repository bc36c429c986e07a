package com.connection.util;

/**
 * Splits text at each occurrence of a separator string (the whole string, not a character set).
 * Empty fields between two separators are returned unless skipEmpty is set; a separator at the
 * very end of the text closes the last field and does not open an empty one. nextToken returns
 * null when no field is left.
 */
public class FieldTokenizer {
    private final String text;
    private final String separator;
    private boolean skipEmpty;
    private int position;
    private String next;
    private boolean nextReady;

    public FieldTokenizer(String text, String separator) {
        this(text, separator, true);
    }

    public FieldTokenizer(String text, String separator, boolean keepEmpty) {
        this.text = text == null ? "" : text;
        this.separator = separator;
        this.skipEmpty = !keepEmpty;
        this.position = this.text.length() == 0 ? -1 : 0;
    }

    public boolean getSkipEmpty() {
        return skipEmpty;
    }

    /**
     * Applies to the fields not read yet.
     */
    public void setSkipEmpty(boolean skipEmpty) {
        if (this.skipEmpty != skipEmpty && nextReady && next != null && next.length() == 0 && skipEmpty) {
            nextReady = false;
        }
        this.skipEmpty = skipEmpty;
    }

    private void advance() {
        if (nextReady) {
            return;
        }
        next = null;
        while (position >= 0) {
            int end = text.indexOf(separator, position);
            String token;
            if (end < 0) {
                token = text.substring(position);
                position = -1;
            } else {
                token = text.substring(position, end);
                position = end + separator.length();
                if (position >= text.length()) {
                    position = -1;
                }
            }
            if (!skipEmpty || token.length() > 0) {
                next = token;
                break;
            }
        }
        nextReady = true;
    }

    public boolean hasMoreTokens() {
        advance();
        return next != null;
    }

    public String nextToken() {
        advance();
        nextReady = false;
        return next;
    }

    public int countTokens() {
        int count = 0;
        int savedPosition = position;
        String savedNext = next;
        boolean savedReady = nextReady;
        while (hasMoreTokens()) {
            nextToken();
            count++;
        }
        position = savedPosition;
        next = savedNext;
        nextReady = savedReady;
        return count;
    }
}
