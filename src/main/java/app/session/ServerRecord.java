/*
 * Holds a server connection policy with a security type and optional token, plus a mutable owner
 * id and display name. Each constructor chains down to the four-argument one, so a null token is
 * the default.
 */
package app.session;

import app.market.Order;
import chart.AccessPolicy;

public class ServerRecord {
    private             String      ownerId;
    private             String      displayName;
    private final       AccessPolicy  connection;
    private final       String      secType;
    private             String      token;

    public AccessPolicy getConnection() {
        return this.connection;
    }

    public String getSecType() {
        return this.secType;
    }

    public String getToken() {
        return this.token;
    }

    public String getOwnerId() { return ownerId; }

    public String getDisplayName() { return displayName; }

    public void setOwnerId(String val) { ownerId = val; }

    public void setDisplayName(String val) { displayName = val; }

    /**
     * Maps the order's getters as follows: formatter to connection, primary code to secType,
     * secondary code to token, price code to owner id, and alternate key to display name.
     */
    public ServerRecord(Order order) {
        this(order.getFormatter(), order.getPrimaryCode(), order.getSecondaryCode());
        setOwnerId(order.getPriceCode());
        setDisplayName(order.getKeyAlt());
    }

    public ServerRecord(AccessPolicy con, String secType) {
        this(con, secType, null);
    }

    public ServerRecord(AccessPolicy con, String secType, String token) {
        this(con, secType, 0, token);
    }

    /**
     * The index argument is never stored, so records built with different indexes but the same
     * connection, security type and token hold the same state.
     */
    public ServerRecord(AccessPolicy connection, String secType, int index, String token) {
        this.connection = connection;
        this.secType = secType;
        this.token = token;
    }
}
