package contract;

/**
 * Receives the details of a contract asked for by its screen, or the error text.
 */
public interface ContractDetailsCallback {

    void onDetails(ContractDetails details);

    void onError(String error);

}
