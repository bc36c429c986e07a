/*
 * Contract for anything that can supply the Android activity it runs in.
 */
package atws.shared.activity.scanner;

import android.app.Activity;

public interface ActivityProvider {
  Activity getActivity();
}
