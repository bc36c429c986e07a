package app;

/**
 * defines the interface for containing, assigning and providing the sorting instance for the
 * view to use in sorting stuff.
 */
public interface SorterProvider
{
	Sorter getSorter();
	
	/**
	 * Sets which sorter the provider hands out next.
	 */
	void setSorter(Sorter sorter);
	
	boolean isSorting();
}
