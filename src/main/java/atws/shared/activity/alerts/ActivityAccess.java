/*
 * Lets shared alert code reach the hosting activity's title, views, launch intent and result
 * without depending on a concrete activity class.
 */
package atws.shared.activity.alerts;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

public interface ActivityAccess {
    void setTitleRes(int title);

    Activity getActivity();

    <T extends View> T findViewById(int id);

    Intent getIntent();

    void setResult(int resultCanceled);

    void setResult(int resultCanceled, Intent data);
}
