package orderentry;

/**
 * Values a new order starts with, as the user or the server preset them. A null value means no
 * preset.
 */
public class OrderDefaults {
    private final String orderType;
    private final String timeInForce;
    private final String size;

    public OrderDefaults(String orderType, String timeInForce, String size) {
        this.orderType = orderType;
        this.timeInForce = timeInForce;
        this.size = size;
    }

    public String orderType() {
        return orderType;
    }

    public String timeInForce() {
        return timeInForce;
    }

    public String size() {
        return size;
    }
}
