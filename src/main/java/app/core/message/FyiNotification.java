/*
 * Holds one notification received from the server. Identity is by id alone: equals and hashCode
 * use only the id, and the comparator treats equal ids as equal whatever the other fields hold.
 * merge lets a later message for the same id overwrite some fields in place and reports whether
 * anything changed. The nested comparator orders notifications by date and breaks date ties on
 * summary, description and key name.
 */
package app.core.message;

import app.core.AppContext;
import app.core.Reporter;
import app.core.StringUtils;

import java.util.Comparator;
import java.util.Date;

public class FyiNotification implements Cloneable {
    /**
     * Ordering follows the date sign rules in compareNotifications.
     */
    public static final Comparator<FyiNotification> ASCENDING_ORDER = NotificationComparator.ascending();
    public static final Comparator<FyiNotification> DESCENDING_ORDER = NotificationComparator.descending();

    private int     version;
    private KeyRef  key;

    private String id;
    private Date date;
    private String summary;
    private String description;
    private boolean read;
    private String type;

    private boolean silent;

    /**
     * Delegates to copy(), so clone() never throws CloneNotSupportedException.
     */
    @Override
    public Object clone() {
        return copy();
    }

    public int getVersion() {
        return version;
    }

    /**
     * The key is resolved through the KeyRef on each call, not cached here.
     */
    public InternedKey getKey() {
        return key.resolve();
    }

    public Date getDate() {
        return date;
    }

    public String getSummary() {
        return summary;
    }

    public String getId() {
        return id;
    }


    public String getDescription() {
        return description;
    }

    public boolean isRead() {
        return read;
    }

    public boolean isSilent() {
        return silent;
    }

    private static Reporter logger() {
        return AppContext.getInstance().getLogger();
    }

    FyiNotification(int version, KeyRef key, String id, Date date, String summary, String description, boolean read, String type, boolean silent) {
        this.version = version;
        this.id = id;
        this.key = key;
        this.date = date;
        this.summary = summary;
        this.description = description;
        this.read = read;
        this.type = type;
        this.silent = silent;
    }

    /**
     * Field values are passed as they are, so the copy shares the same Date and KeyRef objects as
     * this one.
     */
    public FyiNotification copy() {
        return new FyiNotification(this.version, this.key, this.id, this.date, this.summary, this.description, this.read, this.type, this.silent);
    }

    /**
     * Applies only when the backup has a non-empty id equal to this id, and this id must be
     * non-null. Date, summary and description are taken only when present and different; the date
     * must also be after the epoch. The read flag is copied whenever it differs. Example: this
     * read=false and backup read=true, other fields the same, sets read to true and returns true.
     */
    public boolean merge( FyiNotification backup ) {

        boolean changed = false;

        if ( backup != null && !StringUtils.isEmpty( backup.getId() ) ) {

            if ( id.equals( backup.getId() ) ) {

                Date date = backup.getDate();

                // The full timestamp must be positive.
                if (date != null && date.getTime() > 0 && !date.equals(this.date)) {
                    this.date = backup.getDate();
                    changed = true;
                }

                if ( !StringUtils.isEmpty( backup.getSummary() ) && !backup.getSummary().equals( this.summary ) ) {
                    this.summary = backup.getSummary();
                    changed = true;
                }

                if ( !StringUtils.isEmpty( backup.getDescription() ) && !backup.getDescription().equals( this.description ) ) {
                    this.description = backup.getDescription();
                    changed = true;
                }

                if ( backup.isRead() != this.read ) {
                    this.read = backup.isRead();
                    changed = true;
                }
            }
        }

        return changed;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    @Override
    public boolean equals( Object obj ) {
        boolean result = false;
        // Exact class match, so subclass instances never equal a FyiNotification.
        if ( obj != null && ( obj.getClass() == getClass() ) ) {
            FyiNotification other = (FyiNotification) obj;
            if ( other.getId() != null && other.getId().equals( this.id ) ) {
                result = true;
            }
        }

        return result;
    }

    @Override
    public int hashCode() {
        // Requires a non-null id.
        return id.hashCode();
    }

    @Override
    public String toString() {
        return "FYINotification [id=" + id + ", type=" + key + ", date=" + date + ", read=" + read + ", summary=["
                + summary + "], description=[" + description + "] ]";
    }

    private static final class NotificationComparator implements Comparator {

        private final NotificationComparator.SortOrder sortOrder;

        public int compare( Object lt, Object rt ) {
            return compareNotifications(( FyiNotification )lt, ( FyiNotification ) rt );
        }

        private NotificationComparator( NotificationComparator.SortOrder order ) {
            sortOrder = order;
        }

        public static final NotificationComparator ascending() {
            return new NotificationComparator( NotificationComparator.SortOrder.ASC );
        }

        public static final NotificationComparator descending() {
            return new NotificationComparator( NotificationComparator.SortOrder.DESC );
        }

        /**
         * Both dates and ids must be non-null. Equal ids give 0 before dates are checked. Example
         * under ASC: lt at 2000 ms and rt at 1000 ms give forward sign 1, placing lt after rt;
         * under DESC the same pair gives -1.
         */
        public int compareNotifications( FyiNotification lt, FyiNotification rt ) {

            long ltTime = lt.getDate().getTime();
            long rtTime = rt.getDate().getTime();

            int result;

            if ( lt.getId().equals( rt.getId() )) {
                result = 0;
            } else if ( ltTime == rtTime ) {
                result = compareStrings( lt.getSummary(), rt.getSummary() );
                if ( result == 0 ) {
                    result = compareStrings( lt.getDescription(), rt.getDescription() );
                }
                if ( result == 0 ) {
                    result = compareStrings( lt.getKey().getName(), rt.getKey().getName() );
                }
                if ( result == 0 ) {
                    logger().logInfo( "fyi notification: notifications are still equal? lt = " + lt + ", rt = " + rt );
                }

            } else if ( ltTime > rtTime ) {
                result = sortOrder.getForwardSign();
            } else {
                result = sortOrder.getBackwardSign();
            }

            return result;
        }


        /**
         * Takes the sign from StringUtils.compareNullable and negates it for ASC, keeping it for
         * DESC.
         */
        private int compareStrings( String s1, String s2 ) {
            int sign = StringUtils.compareNullable(s1, s2);

            return sortOrder == NotificationComparator.SortOrder.ASC ? sign * -1 : sign;
        }

        enum SortOrder {

            /**
             * The first argument is returned when the left date is later, the second when it is
             * earlier.
             */
            ASC( 1, -1 ),
            DESC( -1, 1 );

            private int forwardSign = 1;
            private int backwardSign = -1;

            SortOrder( int forward, int backward )
            {
                forwardSign = forward;
                backwardSign = backward;
            }

            public int getBackwardSign()
            {
                return backwardSign;
            }
            public int getForwardSign()
            {
                return forwardSign;
            }
        }

    }

}
