package orderentry;

import app.allocation.Account;

/**
 * The account and mode an order entry works in.
 */
public class OrderContext {
    private final Account account;
    private final OrderMode mode;

    public OrderContext(Account account, OrderMode mode) {
        this.account = account;
        this.mode = mode;
    }

    public Account account() {
        return account;
    }

    public OrderMode mode() {
        return mode;
    }
}
