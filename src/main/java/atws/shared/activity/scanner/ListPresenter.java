/*
 * Contract for a scanner results page: it takes row strings, exposes its spec and header
 * subscription, and can resubscribe.
 */
package atws.shared.activity.scanner;

import android.app.Activity;

import atws.shared.activity.base.ExpandedRowSubscription;

public interface ListPresenter {

  void setItems(String[] rows);

  ScannerTableScreen getSpec();

  ExpandedRowSubscription<? extends Activity> getHeader();

  void resubscribe();
}
