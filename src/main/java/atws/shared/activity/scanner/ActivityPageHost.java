package atws.shared.activity.scanner;

import android.app.Activity;

import atws.shared.activity.pager.ListPagerAdapter;

/**
 * Gives access to the pages by index and to the owning activity.
 */
public interface ActivityPageHost {
  ListPagerAdapter.ScannerListItem getPage(int index);

  Activity getActivity();
}
