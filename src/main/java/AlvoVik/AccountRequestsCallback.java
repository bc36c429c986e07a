/*
 * Delivers an array of account requests; errors come through ErrorListener.
 */
package AlvoVik;

public interface AccountRequestsCallback extends ErrorListener {
    void onAccountRequests(AccountRequest[] accounts);
}
