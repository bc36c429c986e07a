/*
 * Sorts a Vector in place, ascending by the comparator, with selection sort.
 */
package app;

import java.util.Vector;

/**
 * simple container for the selection sort logic.
 */
public class SelectionSorter
	implements Sorter
{
	public static final SelectionSorter instance = new SelectionSorter();
	
	@Override
	public void sort(Vector vector, ElementComparator comparator)
	{
		int size = vector.size();
		
		// records is size - 1, so an empty or one-element Vector is left untouched; e.g. [3,1,2]
		// becomes [1,3,2] after j = 0 and [1,2,3] after j = 1.
		for(int j = 0, i, records = size - 1; j < records; j++)
		{
			// find smallest element in the list:
			int small = j;
			Object base = vector.elementAt(small);
			for(i = j + 1; i < size; i++)
			{
				Object check = vector.elementAt(i);
				// Strict > keeps the first of equal smallest elements.
				if(comparator.compare(base, check) > 0)
				{
					small = i;
					base = check;
				}
			}
			
			if(small != j)
				swap(vector, j, small);
		}
	}

	private void swap(Vector pos, int j, int d)
	{
		Object f = pos.elementAt(j);
		pos.setElementAt(pos.elementAt(d), j);
		pos.setElementAt(f, d);
	}
}
