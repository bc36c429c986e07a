package atws.activity.calendar;

/**
 * Toolbar and navigation callbacks driven by the calendar web app.
 */
public interface CalendarUiListener extends CalendarEventListener {
    void setToolbarTitle(String title);
    void setNavBack(boolean back);
}
