package webapp;

/**
 * The web app screens a native screen can embed.
 */
public final class WebAppScreen {

    /**
     * Performance details, mutual fund details and the events calendar.
     */
    public enum ScreenType {
        PERF,
        MFUNDS,
        CALENDAR
    }

    private WebAppScreen() {
    }
}
