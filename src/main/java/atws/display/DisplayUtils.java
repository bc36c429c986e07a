package atws.display;

import atws.shared.util.ViewUtils;

/**
 * Facts of the device's display.
 */
public class DisplayUtils {

    /** The logical density of the screen (1 at 160 dpi). */
    public static float getScreenDensity() {
        return ViewUtils.getDensity();
    }
}
