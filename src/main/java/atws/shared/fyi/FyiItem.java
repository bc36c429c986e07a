package atws.shared.fyi;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

import app.core.message.FyiNotification;
import app.core.message.InternedKey;
import app.rows.Row;
import app.session.Selectable;
import atws.shared.intro.IntroNotification;
import atws.shared.intro.IntroView;
import notify.NotificationItem;

/**
 * A row of the FYI list: one notification, or the trailing load-more row whose caption is a
 * string resource id in {@link #type}.
 */
public class FyiItem extends Row<Selectable, NotificationItem> {

    /** Open state of a row; an opened row shows its details. */
    public enum FyiItemState {
        OPENED,
        CLOSED;

        public boolean isOpened() {
            return this == OPENED;
        }
    }

    /** Caption resource of the load-more row; 0 for notification rows. */
    int type;

    private final NotificationItem data;
    private final boolean configured;
    private boolean expandedFlag;

    /** The load-more row. */
    public FyiItem() {
        this(null, false);
    }

    /**
     * @param data the notification
     * @param configured a configuration exists for the notification type
     */
    public FyiItem(NotificationItem data, boolean configured) {
        this.data = data;
        this.configured = configured;
    }

    public NotificationItem getData2() {
        return data;
    }

    public NotificationItem getItem() {
        return data;
    }

    @Override
    public NotificationItem getPayload() {
        return data;
    }

    public boolean isLoadMore() {
        return data == null;
    }

    /** A row whose type has no configuration shows as a plain caption row. */
    public boolean isDisclaimer() {
        return data == null;
    }

    public boolean isConfigured() {
        return configured;
    }

    public String getId() {
        return data != null ? data.getId() : null;
    }

    public InternedKey getType() {
        return data != null ? data.getType() : null;
    }

    public Date getDate() {
        Date date = data != null ? data.getPublishDate() : null;
        return date != null ? date : new Date(0);
    }

    public boolean isToday() {
        if (data == null || data.getPublishDate() == null) {
            return false;
        }
        Calendar now = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTime(data.getPublishDate());
        return now.get(Calendar.YEAR) == then.get(Calendar.YEAR) && now.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR);
    }

    public String getDateText() {
        return data == null || data.getPublishDate() == null ? "" : DateFormat.getDateInstance(DateFormat.MEDIUM).format(data.getPublishDate());
    }

    public String getTimeText() {
        return data == null || data.getPublishDate() == null ? "" : DateFormat.getTimeInstance(DateFormat.SHORT).format(data.getPublishDate());
    }

    public String getTitle() {
        return data != null ? data.getSummary() : null;
    }

    public String getDescription() {
        return data != null ? data.getExpandDetails() : null;
    }

    /** Open while the row is expanded (the notification's own expanded flag tells that its type's disclaimer is accepted). */
    public FyiItemState getState() {
        return data != null && isExpanded() ? FyiItemState.OPENED : FyiItemState.CLOSED;
    }

    public boolean isRead() {
        return data != null && data.isRead();
    }

    /** The subscription switch: on while the notification type is selected (subscribed). */
    public boolean isUnread() {
        return data != null && data.isSelected();
    }

    public boolean isSelected2() {
        return data != null && data.isSelected();
    }

    /** The extra view of an intro notification. */
    public IntroView getContract() {
        FyiNotification notification = data != null ? data.getItem() : null;
        return notification instanceof IntroNotification ? ((IntroNotification) notification).logger() : null;
    }

    /** Whether the user asked for the disclaimer text. */
    public boolean isExpandedFlag() {
        return expandedFlag;
    }

    public void setExpandedFlag(boolean expandedFlag) {
        this.expandedFlag = expandedFlag;
    }

    public void setSummaryDetail(String text) {
        if (data != null) {
            data.setSummaryDetail(text);
        }
    }

    @Override
    public void setTag(String tag) {
        super.setTag(tag);
        if (data != null) {
            data.setTag(tag);
        }
    }

    /** Merges a newer copy of the notification. */
    public boolean update(FyiNotification notification, boolean selected) {
        return data != null && data.update(notification, selected);
    }

    @Override
    public String toString() {
        return data != null ? data.toString() : "load more";
    }
}
