/*
 * Lets a host query and clear a deprecated legacy view state.
 */
package atws.activity.base;

import android.view.View;

public interface LegacyViewCallbacks
{

    @Deprecated
    boolean hasLegacyState();

    @Deprecated
    View getLegacyView();

    void clearLegacyState();
}
