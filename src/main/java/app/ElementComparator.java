package app;

/**
 * provides the object comparator interface as expected by the Array Sort Routines. 
 */
public interface ElementComparator
{
    /**
     * this method compares 2 objects so that they can be sorted.
     * @return a negative integer, zero, or a positive integer as the first argument is less than, 
     * equal to, or greater than the second.
     */
    int compare(Object obj1, Object obj2);
}
