package contract;

/**
 * Receives the contract info asked for, or the failure text.
 */
public interface ContractInfoCallback {

    void onContractInfo(ContractInfo info);

    void onFail(String error);

}
