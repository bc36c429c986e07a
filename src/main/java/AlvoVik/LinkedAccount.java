/*
 * Holds one linked bank account's label, bank and routing details in public, mutable fields.
 */
package AlvoVik;

/**
 * Holds data about user accounts linked to the current user.
 *
 */
public final class LinkedAccount {
    public String label, bankCode, routingNumber, accountNumber, bankName, maskedNumber;

    public LinkedAccount(String label, String bankCode, String routingNumber, String bankName,
                         String accountNumber) {
        this.label = label;
        this.bankCode = bankCode;
        this.routingNumber = routingNumber;
        this.bankName = bankName;
        this.accountNumber = accountNumber;
        // maskedNumber starts equal to the full accountNumber.
        maskedNumber = accountNumber;
    }

    @Override
    public String toString() {
        // The printed form includes the full account number but not maskedNumber.
        return label + ", (" + bankCode + ":" + bankName + "), (" + routingNumber + ":" +
               accountNumber + ")";
    }
}
