package atws.shared.activity.base;

/**
 * Host of the market data availability dialog: it queues the availability messages, answers the
 * dialog's text and sends the queued requests once the user has chosen.
 */
public interface MarketDataDialogHost {

    /**
     * Sends the queued requests with the chosen flag and resets the dialog.
     */
    void setExpanded(boolean isExpanded);

    /**
     * Drops the queued messages and the dialog.
     */
    void resetDialog();

    /**
     * @return the text of the queued availability messages
     */
    String getAvailabilityMessage();
}
