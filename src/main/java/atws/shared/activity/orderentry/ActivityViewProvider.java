/*
 * Lets order-entry code find views by id and reach the hosting activity.
 */
package atws.shared.activity.orderentry;

import android.app.Activity;
import android.view.View;

public interface ActivityViewProvider {
    public <T extends View> T findViewById(int id);

    public Activity getActivity();
}
