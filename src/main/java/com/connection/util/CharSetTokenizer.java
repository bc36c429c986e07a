package com.connection.util;

import java.util.StringTokenizer;

/**
 * Splits text at any character of the delimiter set; runs of delimiters give no empty tokens.
 */
public class CharSetTokenizer extends StringTokenizer {

    public CharSetTokenizer(String text, String delimiters) {
        super(text, delimiters);
    }

    public CharSetTokenizer(String text, String delimiters, boolean returnDelimiters) {
        super(text, delimiters, returnDelimiters);
    }
}
