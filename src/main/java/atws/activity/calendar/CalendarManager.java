/*
 * Exports an event into a device calendar through the calendar content provider.
 * addEventWithPermission checks read and write permission and, when allowed, requests both under
 * code 7. It then starts an asynchronous calendars query that carries the EventData as its cookie.
 * The result is cut down to visible calendars and handed to the listener, which passes them to
 * chooseCalendar. That inserts into the single calendar, lets the user pick among several, or
 * shows a toast for none. Each manager has its own AsyncQueryHandler, and tokens 1 (query) and 2
 * (insert) tell the completions apart.
 */
package atws.activity.calendar;

import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import atws.app.R;

import java.util.ArrayList;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

public class CalendarManager {
    /**
     * The index comments mark column order, but onQueryComplete looks each column up by name.
     */
    private static final String[] projection = new String[] {
            CalendarContract.Calendars._ID,                           // 0
            CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,         // 1
            CalendarContract.Calendars.VISIBLE                        // 2
    };

    private final ContentResolver resolver;
    private final AsyncQueryHandler queryHandler;

    /**
     * An event always lasts one hour in GMT: end = start + 3,600,000 ms. For example, a start of
     * 1,000,000,000,000 gives an end of 1,000,003,600,000.
     */
    public static class EventData {
        public final String title;
        public final String notes;
        public final long startMillis;
        public final long endMillis;
        public final TimeZone timeZone;

        public EventData(String title, String notes, long startMillis) {
            // Offset 0 under ID "GMT", and that ID is written as the event time zone.
            this.timeZone = new SimpleTimeZone(0, "GMT");
            this.title = title;
            this.notes = notes;
            this.startMillis = startMillis;
            this.endMillis = this.startMillis + 60 * 60 * 1000;
        }
    }

    public static class CalendarEntry {
        public final long id;
        public final String displayName;

        public CalendarEntry(long id, String displayName) {
            this.id = id;
            this.displayName = displayName;
        }
    }

    public interface CalendarQueryListener {
        void onCalendarsLoaded(List<CalendarEntry> calendars, EventData event);
        void onExportComplete();
    }

    public CalendarManager(ContentResolver resolver, CalendarQueryListener listener) {
        this.resolver = resolver;
        // The handler sends both query and insert completions to this listener.
        this.queryHandler = new CalendarQueryHandler(resolver, listener);
    }

    @SuppressWarnings("deprecation")
    public void queryCalendars(EventData event) {
        // Token 1 with the event as cookie, no selection, ordered by calendar _ID.
        queryHandler.startQuery(1, event, CalendarContract.Calendars.CONTENT_URI, projection, null, null, CalendarContract.Calendars._ID);
    }

    @SuppressWarnings("deprecation")
    public void insertEvent(final long calendarId, EventData event) {
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.DTSTART, event.startMillis);
        values.put(CalendarContract.Events.DTEND, event.endMillis);
        values.put(CalendarContract.Events.TITLE, event.title);
        values.put(CalendarContract.Events.DESCRIPTION, event.notes);
        values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        values.put(CalendarContract.Events.EVENT_TIMEZONE, event.timeZone.getID());

        // Token 2 with no cookie, and the completion only triggers onExportComplete.
        queryHandler.startInsert(2, null, CalendarContract.Events.CONTENT_URI, values);
    }

    private static class CalendarQueryHandler extends AsyncQueryHandler {
        private final CalendarQueryListener listener;

        CalendarQueryHandler(ContentResolver cr, CalendarQueryListener listener) {
            super(cr);
            this.listener = listener;
        }

        /* (non-Javadoc)
         * @see android.content.AsyncQueryHandler#onQueryComplete(int, java.lang.Object, android.database.Cursor)
         */
        @Override
        @SuppressWarnings("unchecked")
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {

            if (token == 1) {
                List<CalendarEntry> calendars = new ArrayList<>();
                // A null or empty cursor still yields a call with an empty list, which leads to
                // the no-calendar toast.
                if (cursor != null && cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        Long id = cursor.getLong(cursor.getColumnIndex(CalendarContract.Calendars._ID));
                        String displayName = cursor.getString(cursor.getColumnIndex(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME));
                        // VISIBLE is read as text. Any value other than "0" counts as visible, and
                        // hidden calendars are dropped.
                        Boolean visible = !cursor.getString(cursor.getColumnIndex(CalendarContract.Calendars.VISIBLE)).equals("0");

                        if (visible) {
                            calendars.add(new CalendarManager.CalendarEntry(id, displayName));
                        }
                    }
                }

                // The cookie is the EventData passed to queryCalendars.
                listener.onCalendarsLoaded(calendars, (EventData)cookie);
            }
        }

        /* (non-Javadoc)
         * @see android.content.AsyncQueryHandler#onInsertComplete(int, java.lang.Object, android.net.Uri)
         */
        @Override
        protected void onInsertComplete(int token, Object cookie, Uri uri) {
            // The returned row uri is not examined, and token 2 alone triggers the completion
            // callback.
            if (token == 2) {
                listener.onExportComplete();
            }
        }
    }

    /**
     * Dialog items keep list order, so the clicked index picks the matching entry. Cancelling the
     * dialog inserts nothing.
     */
    public void chooseCalendar(final List<CalendarEntry> calendars, final EventData event, Activity activity) {
        if (calendars.size() > 1) {
            CharSequence[] items = new CharSequence[calendars.size()];
            for (int i = 0; i < calendars.size(); i++) {
                items[i] = calendars.get(i).displayName;
            }

            new AlertDialog.Builder(activity).setTitle(R.string.CHOOSE_CALENDAR)
                    .setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            insertEvent(calendars.get(which).id, event);
                        }
                    }
                    ).setCancelable(true).show();
        }
        else if (calendars.size() > 0) {
            // A single calendar is used without asking.
            insertEvent(calendars.get(0).id, event);
        }
        else {
            Toast.makeText(activity, R.string.NO_CALENDAR_FOUND, Toast.LENGTH_SHORT).show();
        }
    }

    public static boolean hasReadPermission(Context cxt) {
        return ContextCompat.checkSelfPermission(cxt, android.Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasWritePermission(Context cxt) {
        return ContextCompat.checkSelfPermission(cxt, android.Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Code 7 is the request code CalendarActivity checks in onRequestPermissionsResult.
     */
    public static void requestCalendarPermissions(Activity activity) {
        ActivityCompat.requestPermissions(activity, new String[] {
                android.Manifest.permission.READ_CALENDAR,
                android.Manifest.permission.WRITE_CALENDAR
        }, 7);
    }

    /**
     * Returns true only when both permissions are held and the query has started. That does not
     * mean the event is stored yet. With requestPermission false, a missing permission just
     * returns false.
     */
    public static boolean addEventWithPermission(EventData event, Activity activity, ContentResolver resolver, final CalendarQueryListener listener, boolean requestPermission) {
        boolean success;
        if (hasReadPermission(activity) && hasWritePermission(activity)) {
            // A fresh manager per call, whose handler reports onCalendarsLoaded to the listener.
            new CalendarManager(resolver, listener).queryCalendars(event);
            success = true;
        } else {
            if (requestPermission) {
                requestCalendarPermissions(activity);
            }
            success = false;
        }
        return success;
    }
}
