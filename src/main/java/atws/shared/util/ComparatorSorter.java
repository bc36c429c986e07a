/*
 * Sorts a Vector in place with Collections.sort, which is stable, by adapting the app's
 * ElementComparator to a raw java.util.Comparator, so equal elements keep their relative order.
 */
package atws.shared.util;

import app.Sorter;
import app.ElementComparator;

import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

public class ComparatorSorter implements Sorter {
    @Override
    public void sort(final Vector list, final ElementComparator comparator) {
        Collections.sort(list, createComparator(comparator));
    }

    protected Comparator createComparator(final ElementComparator comparator) {
        return new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return comparator.compare(o1, o2);
            }
        };
    }
}
