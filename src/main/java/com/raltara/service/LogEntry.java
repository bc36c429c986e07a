/*
 * Records one timestamped connection event: its kind, its text and an optional detail, all fixed
 * when it is built. An open flag can be cleared once through close. Entries format to a one-line
 * log string and compare equal by time, text and detail.
 */
package com.raltara.service;

import android.text.TextUtils;

import com.connection.util.BaseUtils;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogEntry implements Serializable {
    private static final String SEPARATOR = new String(new char[] { (char) 1 });
    private final EntryType type;
    private final String text;
    private final String detail;
    private final Date time;
    /**
     * Time of day only, so entries from different days format alike in toString and getTimeString.
     */
    private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm:ss");
    private boolean open = true;

    public String getText() {
        return text;
    }

    public String getDetail() {
        return detail;
    }

    public enum EntryType {
        MESSAGE_FROM_SERVER {},
        PING,
        PING_INTERVAL,
        REDIRECT,
        KILL,
        CRASHIT;
    }

    LogEntry(EntryType type, String text, String detail) {
        this.type = type;
        this.text = text;
        this.detail = detail;
        // The creation time is taken here; two entries made in the same millisecond with matching
        // text and detail are therefore equal.
        time = new Date();
    }

    public String getTimeString() { return TIME_FORMAT.format(time); }
    public Date getTime() { return time; }
    public boolean isOpen() { return open; }
    public void close() { open = false; }

    @Override public String toString() {
        // The detail follows a space only when it is non-empty; for example, a PING entry at
        // 09:15:02 with text "ok" and no detail prints as 09:15:02 PING ok.
        return
                TIME_FORMAT.format(time) + " " + type + " " + BaseUtils.nullToEmpty(text) +
                        ((!TextUtils.isEmpty(detail)) ? " " + BaseUtils.nullToEmpty(detail) : "");
    }

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        LogEntry that = (LogEntry) o;
        // Type and open state are not compared, and null text or detail counts as equal to empty.
        return
                BaseUtils.equalsNullSafe(that.time, time) &&
                        BaseUtils.equalsOrBothEmpty(that.text, text) &&
                        BaseUtils.equalsOrBothEmpty(that.detail, detail);
    }

    /**
     * The one factory here fixes the type to MESSAGE_FROM_SERVER.
     */
    public static LogEntry createServerMessage(String text, String detail) {
        return new LogEntry(EntryType.MESSAGE_FROM_SERVER, text, detail);
    }
}
