package contract;

/**
 * Receives the outcome of a contract search: the contracts found, or the failure text.
 */
public interface ClientSession {

    void onResponse(ContractResponse response);

    void onFail(String errorMessage);

}
