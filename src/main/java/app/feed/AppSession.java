package app.feed;

/**
 * Receives the changes of a feed table: which rows were updated, and errors.
 */
public interface AppSession {
    /**
     * @param rowIds        indices of the rows the update touched
     * @param layout        true when the table size or layout changed
     * @param title         true when the update carried a message type (a new title)
     * @param highlighted   index of the row that has the focus, or -1
     * @param prices        true when rows were added or removed
     */
    void onRowsUpdated(int[] rowIds, boolean layout, boolean title, int highlighted, boolean prices);

    void onError(String error);
}
