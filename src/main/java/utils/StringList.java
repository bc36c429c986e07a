package utils;

import app.StringVector;

/**
 * An ordered list of strings.
 */
public class StringList extends StringVector {

    public StringList() {
    }

    public StringList(String[] items) {
        super(items);
    }
}
