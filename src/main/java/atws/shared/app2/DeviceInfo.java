/*
 * Answers whether the device is a tablet and looks up resource ids.
 */
package atws.shared.app2;

import android.content.Context;

public interface DeviceInfo {
    boolean isTablet(Context context);

    int getResourceId(String component, Context context);
}
