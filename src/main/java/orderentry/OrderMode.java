package orderentry;

/**
 * What an order entry screen does: place a new order, modify a working one, or close a position.
 */
public enum OrderMode {
    NEW,
    MODIFY,
    CLOSE
}
