package atws.shared.activity.quotes;

/**
 * Callbacks for a row update and for an update request.
 */
public interface RowListener {

    void onUpdateRequested();

    void onRowUpdated(QuotesTableRow row);
}
