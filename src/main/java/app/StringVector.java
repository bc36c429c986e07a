/*
 * An ObjectVector meant to hold only strings, adding typed access and conversion to a String
 * array.
 */
package app;

public class StringVector extends ObjectVector {
    public StringVector() {
    }

    public StringVector(int size) {
        super(size);
    }

    public StringVector(String[] array) {
        super(array);
    }

    public void appendString(String s) {
        addElement(s);
    }

    /**
     * Casts the element, so an element that isn't a String, added through an inherited untyped
     * method, raises ClassCastException here.
     */
    public String getString(int i) {
        return (String)elementAt(i);
    }

    public String stringAt(int i) {
        return getString(i);
    }

    public String[] getChoices() {
        return toStringArray();
    }

    /**
     * Builds a new array on each call, in vector order.
     */
    public String[] toStringArray() {
        int total = size();
        String[] retVal = new String[total];
        for (int i = 0; i < total; ++i) {
            retVal[i] = getString(i);
        }

        return retVal;
    }
}
