/*
 * Wraps one news record as a list row, with text, flags and load state for display. The
 * constructor fixes the display text once. That text is empty for missing records, the headline as
 * HTML when HTML is enabled, or else a relative date followed by the headline. getFormattedDate
 * picks the date style by how long ago the story was shown and whether it is from an earlier year.
 * Attribute bits in the record drive isUrgent and isPinned. The mutable flags (load state, new
 * flag and missing) let list code update a row in place.
 */
package atws.shared.news;

import app.LogUtils;
import app.DateUtils;
import app.rows.Row;

import atws.shared.util.ViewUtils;

import news.NewsDataRecord;
import news.NewsDetailsFlags;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class NewsRow extends Row {
    /**
     * One Calendar is shared by every row for parsing and for reading date fields. Its time and
     * time zone are overwritten on each getFormattedDate call.
     */
    private static final Calendar CALENDAR = Calendar.getInstance();
    private final NewsDataRecord newsData;
    private final CharSequence displayText;
    /**
     * Starts as NONE. Only the load-more row moves through the other states.
     */
    private RowLoadState loadState;
    /**
     * Wall-clock time at construction, in milliseconds.
     */
    private final long createdTime;
    private boolean newFlag;
    /** The record stands for a headline whose data is missing (a placeholder row). */
    private boolean missing;

    /**
     * IN_PROGRESS makes the paging handlers skip new requests. IN_PAUSE is set while the user
     * drags over a pending page.
     */
    public enum RowLoadState {

        NONE, FINISHED, IN_PROGRESS, IN_PAUSE;

        public boolean isInProgress() {
            return this == IN_PROGRESS;
        }

        public boolean isPaused() {
            return this == IN_PAUSE;
        }
    }

    public NewsRow(NewsDataRecord newsdatarecord) {
        loadState = NewsRow.RowLoadState.NONE;
        createdTime = System.currentTimeMillis();
        newsData = newsdatarecord;
        CharSequence charsequence = "";
        try {
            // Missing records get empty text. Any exception while building the text is logged, and
            // the text also stays empty.
            charsequence = newsdatarecord.isMissing() ? "" : ViewUtils.isHtmlEnabled() ? ViewUtils.toHtml(newsData.getHeadline()) : buildDisplayText();
        } catch (Exception e) {
            LogUtils.logError("Failed tuo parse headline '" + newsdatarecord, e);
        }
        displayText = charsequence;
        setMissing(newsdatarecord.isMissing());
        // A record flagged stale starts as new, that is unread, until markRead clears the flag.
        newFlag = newsdatarecord.isStale();
    }

    public String getNewsId() {
        return newsData.getNewsId();
    }

    public String getSymbol() {
        return newsData.getSource();
    }

    /**
     * Returns the record's provider field. NewsListLogic passes it as the news source when opening
     * details.
     */
    public String getSource() {
        return newsData.getProvider();
    }

    public String getHeadline() {
        return newsData.getHeadline();
    }

    public String getDate() {
        return newsData.getDisplayTime();
    }

    /**
     * A row without a record has no receipt time. DateComparator then sorts it after timed rows.
     */
    public String getCategory() {
        return newsData != null ? newsData.getReceiptTime() : null;
    }

    /**
     * True when the record's attributes include the PDF flag bit. A tap on such a row offers the
     * PDF reader instead of the details screen.
     */
    public boolean isUrgent() {
        if (newsData.getAttributes() != null) {
            long l = newsData.getAttributes();
            if ((NewsDetailsFlags.pdf.getValue().longValue() & l) != 0L) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the record's attributes include the hot flag bit. With no attributes, both flag
     * checks return false.
     */
    public boolean isPinned() {
        if (newsData.getAttributes() != null) {
            long l = newsData.getAttributes();
            if ((NewsDetailsFlags.hot.getValue().longValue() & l) != 0L) {
                return true;
            }
        }
        return false;
    }

    public boolean isNew() {
        return newFlag;
    }

    public CharSequence getDisplayText() {
        return displayText;
    }

    public RowLoadState getLoadState() {
        return loadState;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public boolean isLoadMore() {
        return false;
    }

    public void setMissing(boolean missing) {
        this.missing = missing;
    }

    /** A row for a headline whose data is missing; it cannot be opened. */
    public boolean isPlaceholder() {
        return missing;
    }

    /** Read once markRead was called, or when the record was not new. */
    public boolean isRead() {
        return !newFlag;
    }

    public void markRead() {
        newFlag = false;
    }

    public void setLoadState(RowLoadState loadState) {
        this.loadState = loadState;
    }

    /**
     * The text is the formatted date, a space and the headline, then converted to HTML. If there
     * is no display time, the text starts with a bare space.
     */
    private CharSequence buildDisplayText() {
        StringBuilder builder = new StringBuilder();
        builder.append(getFormattedDate());
        builder.append(" ").append(newsData.getHeadline());
        return ViewUtils.toHtml(builder.toString());
    }

    /**
     * A story from 2 minutes ago shows its time with seconds, and one from 10 minutes ago today
     * shows its time. One 20 days old from this year shows the short date with the true flag,
     * because it is over 14 days old.
     */
    public String getFormattedDate() {
        Date now = new Date();
        String date = newsData.getDisplayTime();
        if (LogUtils.isEmpty(date)) {
            return "";
        }
        // The display time is parsed with the shared Calendar before the default time zone is
        // applied to it.
        Date d = DateUtils.parseDate(date, CALENDAR);
        CALENDAR.setTimeZone(TimeZone.getDefault());
        long diff = now.getTime() - d.getTime();


        CALENDAR.setTime(now);
        // Calendar fields 1, 2 and 5 are YEAR, MONTH (counted from 0, hence the +1) and
        // DAY_OF_MONTH.
        int curYear = CALENDAR.get(1);
        int curMonth = CALENDAR.get(2) + 1;
        int curDay = CALENDAR.get(5);
        CALENDAR.setTime(d);
        int itemYear = CALENDAR.get(1);
        int itemDay = CALENDAR.get(5);
        int itemMonth = CALENDAR.get(2) + 1;

        // The same-day test compares month and day of month only.
        boolean sameDay = curMonth == itemMonth && curDay == itemDay;
        // 300000 ms is 5 minutes. A story at least that old and not on the same day gets a date
        // rather than a time.
        if (!sameDay && diff >= 300000L) {
            if (itemYear < curYear) {
                // 1209600000 ms is 14 days. Beyond it, the date formatters get true. Stories from
                // an earlier year use the full date format, others the short one.
                return diff > 1209600000L ? DateUtils.formatDate(date, CALENDAR, true) : DateUtils.formatDate(date, CALENDAR, false);
            }
            return diff > 1209600000L ? DateUtils.formatDateShort(date, CALENDAR, true) : DateUtils.formatDateShort(date, CALENDAR, false);
        }
        // On the same day, or under 5 minutes old, the story shows a time. Seconds are included
        // only below 5 minutes.
        boolean gteq5min = diff >= 300000L;
        return gteq5min ? DateUtils.formatTime(date, CALENDAR) : DateUtils.formatTimeWithSeconds(date, CALENDAR);

    }

    @Override
    public String toString() {
        return "NewsRow [" + newsData + "]";
    }
}
