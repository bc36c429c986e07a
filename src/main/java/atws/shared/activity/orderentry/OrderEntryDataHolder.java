package atws.shared.activity.orderentry;

import app.order.callback.OrderPreviewMessage;

import pricing.PriceRule;

/**
 * The order entry panel an order editing screen builds around its DialogActivityContract: the
 * OrderPage with its rows, under the name the screens and chart trader know it by.
 */
public class OrderEntryDataHolder extends OrderPage {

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
}
