package s.lookup;

import java.util.List;

import app.core.message.AndroidIntroFyi;
import app.core.message.FyiNotification;

/**
 * Supplies notification lines kept on the device (not sent by the server), with their unread
 * count and read marking.
 */
public interface LineSource {
    /**
     * The source's lines that are not in the given list yet.
     */
    public List<AndroidIntroFyi> getLines(List<FyiNotification> fyis);

    /**
     * Marks the line read; false when the id is not one of this source's lines.
     */
    public boolean markRead(String id);

    public int getUnreadCount();

    default List<AndroidIntroFyi> getPendingItems(List<FyiNotification> fyis) {
        return getLines(fyis);
    }

    default int getPendingCount() {
        return getUnreadCount();
    }
}
