/*
 * Holds the account and transfer id that TransferRequest.forCancel copies into a "C" request.
 */
package portfolio;

/**
 * Cancels a pending transfer of an account.
 */
public class TransferCancel {
    private final String accountId;
    private final String transferId;

    public TransferCancel(String accountId, String transferId) {
        this.accountId = accountId;
        this.transferId = transferId;
    }

    public String accountId() {
        return accountId;
    }

    public String transferId() {
        return transferId;
    }
}
