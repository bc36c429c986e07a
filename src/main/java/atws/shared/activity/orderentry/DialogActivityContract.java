package atws.shared.activity.orderentry;

import android.view.ViewGroup;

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
    public void setAccount(Account accountId);

    public void setFieldChar(OrderRulesResponse order, char newChar);

    public void applyEdit(OrderChangeType action);

    public void setPreviewDetails(OrderPreviewMessage.OrderPreviewDetails details);

    public void setTifConflict(OrderPage.TifConflictHolder conflict);

    public void setPreset(AlertInfo ai);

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

    // The order page and its subscription logic reach the same operations under these names.

    default ViewGroup getContainerView() {
        return getContainer();
    }

    default OrderRulesResponse getOrderRules() {
        return getField();
    }

    default OrderRulesResponse getOrderRulesResponse() {
        return getField();
    }

    default void applyRules(OrderRulesResponse rules, char side) {
        setFieldChar(rules, side);
    }

    default void applyAlert(AlertInfo alert) {
        setPreset(alert);
    }

    default void applyPreview(OrderPreviewMessage.OrderPreviewDetails details) {
        setPreviewDetails(details);
    }

    default void onTifConflict(OrderPage.TifConflictHolder conflict) {
        setTifConflict(conflict);
    }

    /**
     * Asks for the order rules again after the given kind of change.
     */
    default void requestOrderRules(OrderChangeType changeType) {
        applyEdit(changeType);
    }

    default void onAccountChanged(Account account) {
        setAccount(account);
    }

    /**
     * @return the listener of the order's main market data subscription
     */
    default StateListener getStateListener() {
        return getQuantityModel();
    }

    /**
     * @return the listener of the order's auxiliary (detail) subscription
     */
    default StateListener getDetailListener() {
        return getPriceModel();
    }

    /**
     * The entered data changed: the page's actions are refreshed.
     */
    default void onDataChanged() {
        refresh();
    }

    /**
     * Shows the price cap presets, in the mid price help sheet.
     */
    default void showPriceCap() {
        onStart();
    }

    /**
     * Mid price was picked: its help is shown.
     */
    default void onMidPriceSelected() {
        clearErrors();
    }

    /** Opens the decision makers screen for the order's contract. */
    void openDecisionMakers();

    /** The applied preset banner was tapped; the host shows the preset details. */
    void onPresetClicked();

    /** True when the order presets could be applied only in part; the page then shows the error banner. */
    default boolean isOrderPresetsPartial() {
        return false;
    }

    /** The order quantity changed; hosts that size other views by it override this. */
    default void onQuantityChanged(Double quantity) {
    }
}
