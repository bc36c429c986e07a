/*
 * Keeps an ordered list of data availability items and persists them as one string, joining each
 * item's serialized form with two PropertyMap default separators. load replaces the list from such
 * a string. findItem looks up an item by security type and exchange. addItem appends without
 * checking for duplicates.
 */
package atws.shared.persistent;

import app.LogUtils;
import app.StringUtils;
import com.connection.util.FieldTokenizer;
import properties.Loadable;
import properties.PropertyMap;
import properties.TextSerializable;

import java.util.Collection;
import java.util.Vector;

/**
 * Storage for data availability data.
 */
public class DataAvailabilityStorage implements Loadable, TextSerializable {
    /**
     * Two default PropertyMap separators in a row mark the boundary between items.
     */
    private static final String SEPARATOR = StringUtils.concat(PropertyMap.defaultSeparator, PropertyMap.defaultSeparator);

    private final Vector<DataAvailabilityPersistentItem> items = new Vector<DataAvailabilityPersistentItem>();

    /**
     * Returns the live Vector, so callers can change the stored items.
     */
    public Collection<DataAvailabilityPersistentItem> getItems() {
        return items;
    }

    @Override
    public void load(String persistedData) {
        // Clears first, so each load fully replaces the earlier contents.
        items.removeAllElements();
        FieldTokenizer strtok = new FieldTokenizer(persistedData, SEPARATOR);
        while (strtok.hasMoreTokens()) {
            DataAvailabilityPersistentItem item = new DataAvailabilityPersistentItem(strtok.nextToken());
            items.addElement(item);
        }
    }

    @Override
    public String serialize() {
        // Stays null when there are no items, so an empty storage serializes to null. Two items
        // give first + SEPARATOR + second.
        String serializedData = null;
        for (int i = 0; i < items.size(); i++) {
            serializedData = serializedData == null
                    ? items.elementAt(i).serialize()
                    : StringUtils.concat(serializedData, SEPARATOR, items.elementAt(i).serialize());
        }
        return serializedData;
    }

    public void addItem(DataAvailabilityPersistentItem item) {
        items.addElement(item);
    }

    /**
     * Linear scan that returns the first match. If addItem stored two items for the same pair, the
     * earlier one is found.
     */
    public DataAvailabilityPersistentItem findItem(String secType, String exchange) {
        for (int i = 0; i < items.size(); i++) {
            final DataAvailabilityPersistentItem item = items.elementAt(i);
            if (LogUtils.equalsNullSafe(item.getSecType(), secType)
                    && LogUtils.equalsNullSafe(item.getExchange(), exchange)) {
                return item;
            }
        }

        return null;
    }
}
