package app.rows;

import app.ObjectVector;

/**
 * Vector of rows; elements are cast to Row on access.
 */
public class RowList extends ObjectVector {


    public RowList(int size) {
        super(size);
    }


    public RowList() {
        this(0);
    }


    /**
     * Replaces the rows of this list by those of the other one, in order.
     */
    public void copyFrom(RowList other) {
        removeAllElements();
        addAllFrom(other);
    }

    /**
     * Appends all elements of the given vector, in order.
     */
    public void addAllFrom(ObjectVector vector) {
        addAll2(vector);
    }

    /**
     * Throws ClassCastException if the element at i is not a Row.
     */
    public Row getRow(int i) {
        return (Row) elementAt(i);
    }
}
