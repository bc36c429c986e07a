package query;

import java.util.List;

import ah.data.model.TimedSnapshot;

/**
 * Callback interface used to return query results.
 */
public interface QueryCallback {

    /**
     * Called when query request is completed successfully and returns result.
     * @param result List of results
     */
    void onResult(List<TimedSnapshot> result);

    /**
     * Called when query is failed with any error
     * @param errorMessage error message
     */
    void onError(String errorMessage);
}
