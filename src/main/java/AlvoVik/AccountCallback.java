package AlvoVik;

/**
 * The onAccount() method receives a LinkedAccount object
 */
public interface AccountCallback extends ErrorListener {

    /**
     * @param account The object that describes the linked account
     */
    void onAccount(LinkedAccount account);
}
