/*
 * Supplies the table Sorter, a SelectionSorter until setSorter replaces it, and reports sorting as
 * on only while the tablet layout is used.
 */
package atws.app;

import app.SelectionSorter;
import app.Sorter;
import app.SorterProvider;

import atws.shared.util.ViewUtils;

public class ProviderHolder implements SorterProvider {
	private Sorter provider = new SelectionSorter();

	@Override
	public void setSorter(Sorter sorter) {
		provider = sorter;
	}

	@Override
	public Sorter getSorter() {
		return provider;
	}

	@Override
	public boolean isSorting() {
		return ViewUtils.isTabletLayout();
	}
}
