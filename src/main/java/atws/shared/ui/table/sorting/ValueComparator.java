/*
 * Two shared comparators for cell values, one for String and one for Double; each orders values of
 * its own type naturally and places them after any null or value of another type, which compare
 * equal to each other.
 */
package atws.shared.ui.table.sorting;

/*
* We create main sorter types: String and Double
*/
public abstract class ValueComparator {
    public static ValueComparator stringComparator = new StringComparator();
    public static ValueComparator doubleComparator = new DoubleComparator();

    public abstract int compare(Object o1, Object o2);

    public static class StringComparator extends ValueComparator {

        public int compare(Object o1, Object o2) {
            return (o1 instanceof String) ? (((o2 instanceof String)) ? ((String) o1).compareTo((String) o2) : 1) : ((o2 instanceof String) ? -1 : 0);
        }

    }

    public static class DoubleComparator extends ValueComparator {

        public int compare(Object o1, Object o2) {
            return (o1 instanceof Double) ? (((o2 instanceof Double)) ? ((Double) o1).compareTo((Double) o2) : 1) : ((o2 instanceof Double) ? -1 : 0);
        }
    }
}
