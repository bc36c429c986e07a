package marketdata;

import contract.ContractRollReply;

/**
 * Receives contract roll replies and the close notice.
 */
public interface Subscriber
{

    /**
     * Handles a reply.
     *
     * @param reply - the received reply
     */
    public void onRecord(ContractRollReply reply);

    /**
     * Called on close
     */
    public void onClose();

}
