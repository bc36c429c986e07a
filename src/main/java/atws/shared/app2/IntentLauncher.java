package atws.shared.app2;

import android.content.Intent;

public interface IntentLauncher {
    /**
     * The int is passed along with the intent; its meaning is set by the implementation.
     */
    void launch(Intent push, int foo);
}
