package atws.shared.activity.partitions;

import atws.shared.ui.table.ProxyTableModel;

/**
 * Interface that handles operation between the controller - main partitions activity and
 * the function handlers.
 */
public interface PartitionsCallback {

    /**
     * Sets the activity to loading state
     *
     * @param e The loading state value
     */
    public void setLoading(boolean e);

    /**
     * Posts the runnable in UI thread.
     *
     * @param r The runnable.
     */
    public void post(Runnable r);

    /**
     * Refresh the main table.
     */
    public void refresh();

    /**
     * Returns reference to the main table.
     *
     * @return The proxy table model.
     */
    public ProxyTableModel getTable();

    /**
     * Shows the status message.
     *
     * @param mgs    The status label
     * @param status The status value
     */
    public void showStatus(String mgs, int status);
}
