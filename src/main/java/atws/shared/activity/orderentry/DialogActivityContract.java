package atws.shared.activity.orderentry;

import messages.InvalidDataException;

import alerts.AlertInfo;
import app.allocation.Account;
import atws.shared.state.StateListener;
import app.order.ContractDetails;
import app.order.OrderChangeType;
import app.order.OrderRulesResponse;
import app.order.callback.OrderPreviewMessage;
import pricing.MarketRecord;

/**
 * Everything an order-entry page exposes to its dialogs: building the order, field editing,
 * preview, alerts and lifecycle.
 */
public interface DialogActivityContract extends DialogHost, ActivityViewProvider {
    /**
     * The log flag is passed through; the order is not built and InvalidDataException is thrown
     * when the data is invalid.
     */
    public ContractDetails buildOrder(boolean log) throws InvalidDataException;

    public void onSubmit();

    @Override
    public void setDialogHost(Account accountId);

    public void setFieldChar(OrderRulesResponse order, char newChar);

    public void applyEdit(OrderChangeType action);

    public void setPreviewDetails(OrderPreviewMessage.OrderPreviewDetails details);

    public void setConflict(OrderPage.TifConflictHolder conflict);

    public void setAlert(AlertInfo ai);

    public void setPrice(Double price);

    public void setOrderId(Long orderId);

    public void setText(String text);

    public void reset();

    public void setEnabled(boolean b);

    public StateListener getQuantityModel();

    public StateListener getPriceModel();

    public void refresh();

    public void validate();

    public void showPreview();

    public void hideKeyboard();

    public char getKeyChar();

    public String getFieldText();

    public MarketRecord getSettings();

    public void submit();

    public OrderRulesResponse getField();

    public Account getDialogHost();

    public void onPause();

    public void clearErrors();

    public void onStart();

    public void onStop();

    /**
     * A read-only page still has to answer every other method in this contract.
     */
    boolean isReadOnly();
}
