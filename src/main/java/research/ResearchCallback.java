package research;

/**
 * Receives the research content of a contract: its type and body, or the error text.
 */
public interface ResearchCallback {
    void onResearch(String type, String content);

    void onError(String error);
}
