/*
 * Static front for one SorterProvider; setProvider must run first, or the other methods throw
 * NullPointerException.
 */
package app;

public class SorterHolder
{
	public static boolean verbose = false;
	
	private static SorterProvider sorter = null;
	
	public static void setProvider(SorterProvider provider)
	{
		sorter = provider;
	}
	
	/**
	 * Only stores the sorter in the provider; nothing is sorted here.
	 */
	public static void sort(Sorter target)
	{
		sorter.setSorter(target);
	}
	
	public static Sorter getSorter()
	{
		return sorter.getSorter();
	}

	public static boolean isSorting()
	{
		return sorter.isSorting();
	}
}
