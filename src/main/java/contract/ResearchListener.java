package contract;

/**
 * Receives the research page of a contract, or the failure reason.
 */
public interface ResearchListener {

    void onResearch(FieldReader reader);

    void onFailure(String reason);

}
