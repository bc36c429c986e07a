/*
 * Host-screen callbacks that configuration items use, including access to the host Activity.
 */
package atws.shared.activity.config;

import android.app.Activity;

public interface ConfigContext {
    void refresh();

    void showMessage(String msg);

    boolean isKeyEnabled(String key);

    Activity getActivity();
}
