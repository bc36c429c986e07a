/*
 * Access to the hosting screen's intent, starting activities, finishing and result code.
 */
package atws.shared.activity.booktrader;

import android.app.Activity;
import android.content.Intent;

public interface IntentHost {
    Intent getIntent();

    void startActivity(Intent intent);

    Activity getHostActivity();

    void finishScreen();

    void setResultCode(int res);
}
