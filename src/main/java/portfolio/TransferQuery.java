package portfolio;

/**
 * Asks for the transfers of an account in one currency; a null currency asks for all.
 */
public class TransferQuery {
    private final String accountId;
    private final String currency;

    public TransferQuery(String accountId, String currency) {
        this.accountId = accountId;
        this.currency = currency;
    }

    public String accountId() {
        return accountId;
    }

    public String currency() {
        return currency;
    }
}
