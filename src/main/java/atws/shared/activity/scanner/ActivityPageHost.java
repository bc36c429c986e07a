/*
 * Contract for a host that hands out scanner list pages by index, plus its activity.
 */
package atws.shared.activity.scanner;

import android.app.Activity;

import atws.shared.activity.scanner.api.ScannerListItem;

public interface ActivityPageHost {
  ScannerListItem getPage(int index);

  Activity getActivity();
}
