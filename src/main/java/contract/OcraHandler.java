package contract;

/**
 * Receives the details of one contract, or the failure text.
 */
public interface OcraHandler {

    void onDetails(ContractDetails details);

    void onFail(String errorReason);

}
