/*
 * Host for a price editor: validates and stores a price, supplies the submit callback, formatting
 * rules and confirm and error dialogs, and receives order updates.
 */
package atws.shared.activity.booktrader;

import android.app.Dialog;

import app.order.OrderRulesResponse;

import atws.shared.activity.orderentry.OrderSubmitCallback;

public interface PriceEditorHost {
    boolean isValidPrice(double priceDouble);

    void setPrice(double value);

    OrderSubmitCallback getPriceEditor();

    OrderRulesResponse getFormatter();

    double getPrice();

    Dialog createConfirmDialog();

    Dialog createErrorDialog();

    void clearPrice();

    void onOrderUpdated(Long orderId, double adjustedQuantity);
}
