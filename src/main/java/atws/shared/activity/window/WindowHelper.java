package atws.shared.activity.window;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

/**
 * Window settings for the screens that take the user's credentials.
 */
public final class WindowHelper {

    private WindowHelper() {
    }

    /**
     * Lets the window shrink above the soft keyboard, so the entry fields and buttons stay in sight,
     * and keeps the keyboard closed until a field is tapped.
     */
    public static void configure(Activity activity) {
        Window window = activity.getWindow();
        if (window != null) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                    | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
    }
}
