/*
 * Small static helpers for arrays and lists, each tolerant of null input.
 */
package app;

import java.util.ArrayList;
import java.util.List;

public class CollectionUtils {

    /**
     * Returns the index of the first slot that LogUtils.equalsNullSafe matches with element, or -1
     * for a null or empty array or no match.
     */
    public static int indexOfElement(Object[] list, Object element) {
        if (list != null && list.length != 0) {
            for (int i = 0; i < list.length; i++) {
                if (LogUtils.equalsNullSafe(list[i], element)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Null in gives null out. Otherwise the result is a new list in the same order holding each
     * element's create() result rather than the element itself.
     */
    public static <T extends Factory<T>> List<T> copyElements(List<T> list) {
        List<T> retVal = list == null ? null : new ArrayList<T>(list.size());
        if (retVal != null) {
            for (T elem : list) {
                retVal.add(elem.create());
            }
        }
        return retVal;
    }

    /**
     * Never returns null: a null or empty array gives an empty list.
     */
    public static List<Integer> toIntegerList(int[] arr) {
        List<Integer> retVal = new ArrayList<Integer>();
        if (arr != null && arr.length > 0) {
            for (int i : arr) {
                retVal.add(i);
            }
        }
        return retVal;
    }

}
