/*
 * What ScannerTableModel needs from its owner: the scan to run, the row model, work posting and
 * refresh.
 */
package app.scanner;

import app.rows.RowModel;
import app.store.SymbolFilter;

public interface ScannerHost {
	void refresh();

	void showSymbols(String[] symbols);

	void post(Runnable action);

	SymbolFilter getScanRequest();

	String getScanCode();

	RowModel getModel();
}
