package com.connection.util;

/**
 * Splits text at each occurrence of a separator string (the whole string, not a character set).
 * By default empty fields are skipped; with keepEmpty every field between separators is returned,
 * empty ones included. nextToken returns null when no token is left.
 */
public class FieldTokenizer {
    private final String text;
    private final String separator;
    private final boolean keepEmpty;
    private int position;
    private String next;
    private boolean nextReady;

    public FieldTokenizer(String text, String separator) {
        this(text, separator, false);
    }

    public FieldTokenizer(String text, String separator, boolean keepEmpty) {
        this.text = text == null ? "" : text;
        this.separator = separator;
        this.keepEmpty = keepEmpty;
        this.position = this.text.length() == 0 ? -1 : 0;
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
                if (position >= text.length() && !keepEmpty) {
                    position = -1;
                }
            }
            if (keepEmpty || token.length() > 0) {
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

    /**
     * Text after the current position, separators included; null when nothing is left.
     */
    public String remainder() {
        if (nextReady && next != null) {
            nextReady = false;
            return position < 0 ? next : next + separator + text.substring(position);
        }
        nextReady = false;
        return position < 0 ? null : text.substring(position);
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
