package app;

import java.util.Vector;

/**
 * provides the contract between a sorting agent and the sorting method used.
 */
public interface Sorter
{
	/**
	 * Sorts the vector in place using the comparator.
	 */
	void sort(Vector matches, ElementComparator comparator);
}
