package atws.shared.app2;

import android.content.Intent;

public interface IntentLauncher {
    /**
     * Starts the intent for a result; the request code comes back with the result.
     */
    void startForResult(Intent intent, int requestCode);
}
