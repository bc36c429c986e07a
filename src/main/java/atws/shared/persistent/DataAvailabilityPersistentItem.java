/*
 * Holds whether data for one security type on one exchange is allowed. The values are kept in a
 * PropertyMap under integer keys 1 to 3, so an item can be turned into a string and rebuilt from
 * it. DataAvailabilityStorage keeps a list of these items.
 */
package atws.shared.persistent;

import properties.PropertyMap;

public class DataAvailabilityPersistentItem{
    /**
     * Shared instance with empty type and exchange and allowed set to true. Its setters change it
     * for every user of EMPTY.
     */
    public static DataAvailabilityPersistentItem EMPTY = new DataAvailabilityPersistentItem("", "", true);

    /**
     * Keys into the PropertyMap; changing them would stop previously serialized items from reading
     * back.
     */
    private static final int SEC_TYPE = 1;
    private static final int EXCHANGE = 2;
    private static final int ALLOWED_FLAG = 3;

    private final PropertyMap data;

    public String getSecType() {
        return data.getString(SEC_TYPE);
    }

    public String getExchange() {
        return data.getString(EXCHANGE);
    }

    public boolean isAllowed() {
        return data.getBoolean(ALLOWED_FLAG);
    }

    /** Same as isAllowed: data of this security type on this exchange may be shown. */
    public boolean isAvailable() {
        return isAllowed();
    }

    public void setSecType(String secType) {
        data.setObject(SEC_TYPE, secType);
    }

    public void setExchange(String exchange) {
        data.setObject(EXCHANGE, exchange);
    }

    public void setAllowed(boolean allowed) {
        data.setBoolean(ALLOWED_FLAG, allowed);
    }

    public DataAvailabilityPersistentItem(String secType, String exchange, boolean allowed) {
        data = new PropertyMap();
        setSecType(secType);
        setExchange(exchange);
        setAllowed(allowed);
    }

    /**
     * Rebuilds an item from the output of serialize.
     */
    public DataAvailabilityPersistentItem(String serializedData) {
        data = new PropertyMap(serializedData);
    }

    public String serialize() {
        return data.serialize();
    }

    @Override
    public String toString() {
        return "DataAvailabilityPersistentItem" + describe();
    }

    public String describe() {
        return "[secType=" + getSecType() + ", exchange=" + getExchange() + ", allowed=" + isAllowed() + "]";
    }
}
