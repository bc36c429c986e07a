/*
 * Owner-side hooks for a scanner: subscription store, error display, row model, work posting.
 */
package app.scanner;

import app.rows.RowModel;
import app.store.RecordStore;

public interface ScannerSource {
	RecordStore getScanSubscription();

	void showError(String error);

	RowModel getModel();

	void post(Runnable action);
}
