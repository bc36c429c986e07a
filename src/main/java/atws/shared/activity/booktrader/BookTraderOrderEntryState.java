/*
 * Declares only abstract methods, so each implementer supplies the account row and selection, the
 * price with its validity check and clearing, the formatter and listener, and the confirm and
 * error dialogs.
 */
package atws.shared.activity.booktrader;

import android.app.Dialog;

import app.allocation.Account;
import app.order.OrderRulesResponse;

import atws.shared.activity.orderentry.OrderSubmitCallback;

/**
 * Controller contract combining account row selection with the price-editing operations also
 * listed in PriceEditorHost.
 */
public interface BookTraderOrderEntryState {
    void refresh();

    void setRow(Account account);

    void setSelected(int position, boolean selected);

    BookTraderSettings getListener();

    boolean isValidPrice(double priceDouble);

    void setPrice(double value);

    OrderSubmitCallback getPriceEditor();

    Account getRow();

    OrderRulesResponse getFormatter();

    double getPrice();

    /**
     * Both dialogs are returned as plain android.app.Dialog, so callers need no concrete dialog
     * type.
     */
    Dialog createConfirmDialog();

    Dialog createErrorDialog();

    void clearPrice();
}
