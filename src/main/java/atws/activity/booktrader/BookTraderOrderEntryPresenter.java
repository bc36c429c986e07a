/*
 * Order entry presenter that passes its state calls to a BookTraderOrderBuilder. The builder is
 * built with this presenter twice, together with the security type, request id, tif and order
 * side. Account, contract rules, settings, limit price and order submission all go through the
 * builder. When the activity is unregistered, the editor is flushed first and the ladder rows are
 * saved after it, so the saved settings include the latest edits.
 */
package atws.activity.booktrader;

import android.app.Activity;

import app.allocation.Account;
import app.order.OrderRulesResponse;

import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.booktrader.BookTraderOrderEntryState;
import atws.shared.activity.booktrader.BookTraderOrderBuilder;
import atws.shared.activity.booktrader.BookTraderSettings;

import contract.SecType;

public class BookTraderOrderEntryPresenter extends BookTraderBasePresenter<BookTraderOrderEntryActivity> implements BookTraderOrderEntryState {

    private final BookTraderOrderBuilder orderBuilder;

    @Override
    protected void unregisterActivity(BookTraderOrderEntryActivity host) {
        // Unregistering goes through detachActivity, so the flush and the save run before the base
        // class lets go of the host.
        detachActivity(host);
    }

    BookTraderOrderEntryPresenter(SecType secType, String reqId, String tif, char orderSide, BaseSubscription.SubscriptionKey subscriptionKey) {
        super(subscriptionKey);

        orderBuilder = new BookTraderOrderBuilder(this, this, secType, reqId, tif, orderSide);
    }

    /**
     * Flushes the editor, saves ladder settings, then unregisters.
     */
    protected void detachActivity(BookTraderOrderEntryActivity host) {
        // Has to come before saveAll, because it copies the editor values into the builder's
        // selected settings.
        host.getProcessor();
        BookTraderSettings.saveAll(orderBuilder.getLadderRows());
        super.unregisterActivity(host);
    }

    @Override
    public void setRow(Account key) {
        orderBuilder.setAccount(key);
    }

    @Override
    public Account getRow() {
        return orderBuilder.getAccount();
    }

    @Override
    public OrderRulesResponse getFormatter() {
        return orderBuilder.getContract();
    }

    @Override
    public void setSelected(int index, boolean value) {
        // Selecting a row submits an order for that index with the given flag.
        orderBuilder.submitOrder(index, value);
    }

    @Override
    public BookTraderSettings getListener() {
        return orderBuilder.getSelectedRow();
    }

    @Override
    public double getPrice() {
        return orderBuilder.getLimitPrice();
    }

    @Override
    public void setPrice(double value) {
        orderBuilder.setLimitPrice(value);
    }
}
