/*
 * Lets the calendar web app hand its host an event to export.
 */
package atws.activity.calendar;

public interface CalendarEventListener {
    void addEvent(String title, String notes, long startMillis);
}
