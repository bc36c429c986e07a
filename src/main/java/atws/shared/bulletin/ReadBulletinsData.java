/*
 * Records which bulletins the user has read and converts that to and from a property text string.
 * Regular bulletins share one high-water mark: any id at or below it counts as read. Popup
 * bulletins are tracked individually in a list of ids, capped at 200 on restore.
 */
package atws.shared.bulletin;

import app.LogUtils;
import app.fixmsg.Bulletin;

import com.connection.util.FieldTokenizer;

import properties.PropertyMap;
import properties.TextSerializable;

import java.util.ArrayList;
import java.util.List;

public class ReadBulletinsData implements TextSerializable {

    /**
     * Property keys: 1 holds the regular mark, 2 the popup ids joined with '|'.
     */
    private static final Integer REGULAR_KEY = new Integer(1);
    private static final Integer POPUP_KEY = new Integer(2);

    private PropertyMap m_storage;

    /**
     * Integer.MIN_VALUE means nothing read, so every regular id counts as unread.
     */
    private int m_regularId;

    private List<Integer> m_popupIds;

    public ReadBulletinsData(String data) {
        m_popupIds = new ArrayList<Integer>();
        m_storage = new PropertyMap(data);
        Integer v;
        v = m_storage.getInteger(REGULAR_KEY.intValue());
        m_regularId = v == null ? Integer.MIN_VALUE : v.intValue();
        String text = m_storage.getString(POPUP_KEY);
        // Unparsable popup tokens are logged and skipped.
        if (LogUtils.isNotEmpty((CharSequence) text)) {
            FieldTokenizer stk = new FieldTokenizer(text, "|");
            while (stk.hasMoreTokens()) {
                String tk = stk.nextToken();
                try {
                    v = Integer.valueOf(tk);
                    m_popupIds.add(v);
                } catch (Exception e) {
                    LogUtils.err("Failed to parse popup id " + tk);
                }
            }
        }
        // Only the newest 200 ids survive a restore, so 250 stored ids keep entries 50 to 249;
        // markRead can grow the list again.
        if (m_popupIds.size() > 200) {
            m_popupIds = m_popupIds.subList(m_popupIds.size() - 200, m_popupIds.size());
        }
        LogUtils.log("Read bulletins restored :" + data);
    }

    /**
     * A bulletin without a server id never counts as unread.
     */
    boolean isUnread(Bulletin blt) {
        if (blt.hasServerId()) {
            int i = blt.getServerId();
            if (blt.isPopup()) {
                return !m_popupIds.contains(i);
            }
            return i > m_regularId;
        }
        return false;
    }

    /**
     * Returns true only when state changed; an id at or below the regular mark leaves it alone.
     */
    boolean markRead(Bulletin bulletin) {
        if (bulletin.hasServerId()) {
            int i = bulletin.getServerId();
            if (bulletin.isPopup()) {
                if (!m_popupIds.contains(i)) {
                    m_popupIds.add(i);
                    return true;
                }
            } else if (i > m_regularId) {
                m_regularId = i;
                return true;
            }
        } else {
            LogUtils.err("Bulletins can't mark as read since invalid server ID in " + bulletin);
        }
        return false;
    }

    public void clear() {
        m_regularId = Integer.MIN_VALUE;
        m_popupIds.clear();
    }

    /**
     * Each id is written followed by '|', so ids 4 and 7 give 4|7|. The regular mark is omitted
     * while it is MIN_VALUE, and a reload reads that absence back as MIN_VALUE.
     */
    @Override
    public String serialize() {
        if (m_storage == null) {
            m_storage = new PropertyMap(null);
        } else {
            m_storage.clear();
        }
        StringBuilder popups = new StringBuilder();
        for (Integer i : m_popupIds) {
            popups.append(i).append("|");
        }
        m_storage.put(POPUP_KEY, popups);
        if (m_regularId != Integer.MIN_VALUE) {
            m_storage.setObject(REGULAR_KEY, m_regularId);
        }
        String encoded = m_storage.serialize();
        LogUtils.log("Read bulletins encoded:" + encoded);
        return encoded;
    }

    @Override
    public String toString() {
        return "ReadBulletinsData [regular:" + (m_regularId == Integer.MIN_VALUE ? "null" : m_regularId) + " , popup:" + m_popupIds;
    }
}
