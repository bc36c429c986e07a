/*
 * Supplies LinksBase with its activity, views, filterability and the load state used when saving.
 */
package atws.shared.activity.links;

import android.app.Activity;
import android.view.View;

public interface LinksHost {
    boolean isFilterable();

    Activity getActivity();

    View getRootView();

    LinksBase.LoadState getState();

    <T extends View> T findViewById(int id);
}
