/*
 * A raw Vector with list-style helpers that forward to Vector's element methods, plus a predicate
 * search and a pipe-separated toString.
 */
package app;

import java.util.Vector;

public class ObjectVector extends Vector {
    public ObjectVector() {
    }

    public ObjectVector(int size) {
        super(size);
    }

    public ObjectVector(ObjectVector vector) {
        // Capacity equals the source size, so the copy fills it without growing.
        super(vector.size());
        addAll2(vector);
    }

    public ObjectVector(Object[] array) {
        super(array.length);
        for (Object anArray : array) {
            addElement(anArray);
        }
    }

    /**
     * Appends all elements of the given vector, in order.
     */
    public void append(ObjectVector vector) {
        addAll2(vector);
    }

    public void addAll2(ObjectVector vector) {
        // The count is read once, so appending a vector to itself copies each original element
        // once instead of looping forever.
        int count = vector.size();
        for (int i = 0; i < count; ++i) {
            addElement(vector.elementAt(i));
        }
    }

    public boolean add(Object obj) {
        addElement(obj);
        return true;
    }

    public void add(int position, Object obj) {
        insertElementAt(obj, position);
    }

    public Object get(int position) {
        return elementAt(position);
    }

    public boolean remove(Object o) {
        return removeElement(o);
    }

    /**
     * Returns the first index that Filter.accept approves, or -1.
     */
    public int indexWhere(Filter f) {
        for (int i = 0; i < size(); ++i) {
            if (f.accept(elementAt(i))) {
                return i;
            }
        }
        return -1;
    }

    public Object[] toArray() {
        Object[] retVal = new Object[size()];
        copyInto(retVal);
        return retVal;
    }

    public Object[] toArray(Object[] object) {
        // An array that is big enough is filled in place and returned, with slots beyond size()
        // left untouched; otherwise a new array of the same component type and exact size is made.
        if (object.length < size()) {
            object = (Object[]) java.lang.reflect.Array.newInstance(object.getClass().getComponentType(), size());
        }
        copyInto(object);
        return object;
    }

    /**
     * Each element is followed by '|', so [a, b] gives "a|b|" and an empty vector gives an empty
     * string.
     */
    public synchronized String toString() {
        if (size() == 0) {
            return "";
        }

        StringBuffer result = new StringBuffer();
        for (int i = 0; i < size(); ++i) {
            result.append(elementAt(i)).append("|");
        }
        return result.toString();
    }
}
