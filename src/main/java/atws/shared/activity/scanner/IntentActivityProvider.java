/*
 * Contract for a provider that supplies both its activity and the intent that launched it.
 */
package atws.shared.activity.scanner;

import android.app.Activity;
import android.content.Intent;

public interface IntentActivityProvider {
  Activity getActivity();

  Intent getIntent();
}
