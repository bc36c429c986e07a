/*
 * Receives debit cards, merchants, account requests and availability flags through one callback
 * method, alongside ErrorListener's members.
 */
package AlvoVik;

import java.util.ArrayList;

public interface AccountDataCallback extends ErrorListener{

    void onAccountData(boolean success, ArrayList<DebitCard> debitCards, ArrayList<DebitCardMerchant> merchants, boolean hasAssociatedDebitCard, boolean directDebitAvailable, AccountRequest[] accounts);

}
