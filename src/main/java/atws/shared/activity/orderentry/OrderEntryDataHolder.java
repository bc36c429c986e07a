package atws.shared.activity.orderentry;

import app.order.ContractDetails;
import app.order.callback.OrderPreviewMessage;

import messages.InvalidDataException;

import pricing.MarketRecord;
import pricing.PriceRule;

/**
 * The order entry panel an order editing screen builds around its DialogActivityContract: the
 * OrderPage with its rows, under the name the screens and chart trader know it by.
 */
public class OrderEntryDataHolder extends OrderPage {
    /** The order notice for the selected account, shown once before the order is sent. */
    private String orderNote;

    public OrderEntryDataHolder(DialogActivityContract dialogContract) {
        super(dialogContract);
    }

    public void applyPreview(OrderPreviewMessage.OrderPreviewDetails previewDetails) {
        updatePreviewData(previewDetails);
    }

    /** A wheel editor returned a value for the field whose id was the request code. */
    public void applyWheelResult(int fieldId, Object value) {
        setFieldValue(fieldId, value);
    }

    /** The price picked on another screen becomes the limit price. */
    public void applyDominantPrice(double price) {
        setLimitPrice(price);
    }

    /**
     * The order type of the live order (its description) limits the order types offered; reload
     * refreshes the list at once.
     */
    public void loadValue(Object orderType, boolean reload) {
        applyOrderTypeFilter(orderType, reload);
    }

    /** Offers every order type again. */
    public void reset() {
        clearOrderTypeFilter(true);
    }

    public PriceRule getPriceFormat() {
        return getPriceRule();
    }

    /** The contract's market data changed: the rows that read it (default prices, security type) are re-evaluated. */
    public void setValueData(MarketRecord record) {
        refreshAll();
    }

    /** Hides the preset applied / partially applied banners. */
    public void clearWarnings() {
        getPresetHolder().setPresetHidden(true);
    }

    /** The order notice for the account arrived (null or empty: there is none). */
    public void setText(String text) {
        orderNote = text;
    }

    /**
     * Returns the pending order notice once, else the page's errors and quantity warning
     * (OrderPage.getErrorMessage): a submit shows a non-empty note instead of sending.
     */
    public String getOrderNote() {
        String note = orderNote;
        orderNote = null;
        return note != null && !note.isEmpty() ? note : getErrorMessage();
    }

    public ContractDetails buildOrder(String replaceOID, Long contractId, String preset, Boolean precautionary,
            boolean requestAttached, String forceAccount) throws InvalidDataException {
        return buildContractDetails(replaceOID, contractId, preset, precautionary, requestAttached, forceAccount);
    }

    /** With the preview open the order can be submitted; otherwise it is still to be previewed. */
    public boolean isSubmitMode() {
        return isPreviewExpanded();
    }

    /** True when the page data forms an order, built as for sending but not sent. */
    public boolean validate(boolean requestAttached, boolean accountRequired) {
        try {
            buildContractDetails(null, null, null, null, requestAttached, null, accountRequired);
            return true;
        } catch (InvalidDataException e) {
            return false;
        }
    }
}
