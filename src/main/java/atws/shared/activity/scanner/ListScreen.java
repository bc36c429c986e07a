/*
 * Contract for a screen that opens and tracks scanner pages and exposes its intent, activity and
 * list view.
 */
package atws.shared.activity.scanner;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

public interface ListScreen {
  ListPresenter openPage(final ScannerTableScreen spec);

  ListPresenter getCurrentPage();

  void refreshPages();

  Intent getIntent();

  Activity getContract();

  ListView getListView();
}
