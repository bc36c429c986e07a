package atws.activity.base;

/**
 * Navigation policy of the activity layer.
 */
public final class ActivityNavigation {

    /**
     * Screens are closed by finishing them: no activity of this application implements
     * ClosableActivity, so there is no other way to close one.
     */
    private static final boolean FINISH_ON_CLOSE = true;

    private ActivityNavigation() {
    }

    public static boolean isFinishOnClose() {
        return FINISH_ON_CLOSE;
    }
}
