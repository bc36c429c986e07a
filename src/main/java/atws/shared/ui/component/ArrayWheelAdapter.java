/*
 * Wheel adapter over a fixed array that labels each item with its element's toString. The label
 * width is either given or measured as the longest label when the adapter is built. A
 * binary-search lookup by numeric value is allowed only after the caller flags the array as
 * sorted, and during that search the elements are compared as Price values.
 */
package atws.shared.ui.component;

import java.util.Arrays;
import java.util.Comparator;

import pricing.Price;

public class ArrayWheelAdapter<T> extends BaseWheelAdapter {

    private final T[] items;
    private final int labelLength;
    private boolean sorted;

    public void setSorted(boolean sorted) {
        this.sorted = sorted;
    }

    public ArrayWheelAdapter(T[] items) {
        this(items, -1);
    }

    public ArrayWheelAdapter(T[] items, int labelLength) {
        this.items = items;
        // A width of -1 means measure the labels. computeMaxLength runs after items is assigned
        // because it reads getItemCount and getItemText; an empty array gives 0.
        this.labelLength = (labelLength == -1) ? computeMaxLength() : labelLength;
    }

    private int computeMaxLength() {
        int res = 0;
        for (int i = 0; i < getItemCount(); i++) {
            String s = getItemText(i);
            res = Math.max(res, s.length());
        }
        return res;
    }

    @Override
    public String getItemText(int i) {
        // An out-of-range index yields null rather than throwing.
        return (i >= 0 && i < items.length) ? items[i].toString() : null;
    }

    @Override
    public int getItemCount() {
        return items.length;
    }

    @Override
    public int getLabelLength() {
        return labelLength;
    }

    /**
     * Requires setSorted(true) and elements in ascending Price value order, since
     * Arrays.binarySearch assumes it. The result is the match index or, when absent, -(insertion
     * point) - 1; e.g. 2.5 among values 1, 2, 3 gives -3.
     */
    public int indexOf(Double value) {
        if (!sorted) {
            throw new IllegalStateException("Search on non-sorted ArrayWheelAdapter is not implemented");
        }
        return Arrays.binarySearch(items, value, new Comparator<Object>() {
            @Override
            public int compare(Object a, Object b) {
                // The searched value may be passed as either the first or the second argument.
                return (a instanceof Double)
                        ? Double.compare((Double) a, ((Price) b).getValue())
                        : Double.compare(((Price) a).getValue(), (Double) b);
            }
        });
    }
}
