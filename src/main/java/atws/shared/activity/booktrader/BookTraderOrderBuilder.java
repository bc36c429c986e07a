/*
 * Turns a tap on a book trader order button into one or more orders. The constructor loads the
 * saved ladder rows and the order rules for the contract, then picks the row for the security
 * type. Callers set the limit price and account before calling submitOrder. submitOrder checks
 * price, size and account, then either queues a confirmation text through the inner dialog state
 * or dispatches at once; the dialog's positive button later dispatches the same index. Dispatch
 * maps indexes 100 to 104 to a plain limit, a plain stop, or a limit parent with a target leg, a
 * stop leg or both, each sent to TradingControl together with the panel's price editor.
 */
package atws.shared.activity.booktrader;

import app.LogUtils;
import app.allocation.Account;
import app.order.ContractDetails;
import app.order.OrderPage;
import app.order.OrderRulesResponse;
import app.order.OrderType;
import app.order.TimeInForce;

import pricing.PriceRule;
import pricing.TradingControl;

import contract.SecType;

import atws.shared.AppResources;
import atws.shared.activity.base.StatefulActivityBinder;
import atws.shared.app.WorkerSubsystem;
import atws.shared.lang.ResourceLookup;
import atws.shared.util.ViewUtils;

import java.util.ArrayList;

/**
 * Builds and places orders from the book trader ladder.
 */
public class BookTraderOrderBuilder {
    private final ArrayList<BookTraderSettings> ladderRows;
    private final OrderRulesResponse contract;
    private final BookTraderSettings selectedRow;
    private final String contractId;
    private final char orderSide;
    private final String exchange;
    private final BookTraderOrderEntryState panel;
    private Account account;
    /**
     * Set to -1 by the constructor until setLimitPrice is called; whether a value is usable is
     * decided by the panel's isValidPrice in submitOrder.
     */
    private double limitPrice;

    /**
     * Holds the confirmation text and index between submitOrder and the dialog's positive button.
     */
    private final OrderCallbackTask callbackTask;
    private final StatefulActivityBinder<?> activity;

    public BookTraderOrderBuilder(final StatefulActivityBinder<?> activity, final BookTraderOrderEntryState panel, final SecType secType, final String incContractId, final String exchange, final char orderSide) {
        limitPrice = -1;
        this.panel = panel;
        this.activity = activity;
        callbackTask = new OrderCallbackTask();
        ladderRows = BookTraderSettings.loadAll();
        contract = OrderPage.rulesFor(incContractId);
        // Must follow the two loads above: the search walks ladderRows, and a new row is built
        // from contract.
        selectedRow = findOrCreateRow(secType);
        this.contractId = incContractId;
        this.exchange = exchange;
        this.orderSide = orderSide;
    }

    public void setLimitPrice(final double limitPrice) {
        this.limitPrice = limitPrice;
    }

    public void setAccount(final Account newAccount) {
        this.account = newAccount;
    }

    public BookTraderSettings getSelectedRow() {
        return selectedRow;
    }

    public ArrayList<BookTraderSettings> getLadderRows() {
        return ladderRows;
    }

    public OrderRulesResponse getContract() {
        return contract;
    }

    public double getLimitPrice() {
        return limitPrice;
    }

    public Account getAccount() {
        return account;
    }

    /**
     * Returns the first row whose symbol equals the security type's code. Otherwise it builds a
     * row from the contract rules and appends it to the loaded list, the same list that
     * getLadderRows returns.
     */
    private BookTraderSettings findOrCreateRow(final SecType type) {
        for (BookTraderSettings row : ladderRows) {
            if (row.getSymbol().equals(type.getCode())) {
                return row;
            }
        }
        final BookTraderSettings row = new BookTraderSettings(type, contract);
        ladderRows.add(row);
        return row;
    }

    public void submitOrder(final int index, final boolean confirmOrder) {
        // The selected row's getPrice value is used as the order size here, and again as the
        // quantity in createOrder.
        final Double orderSize = selectedRow.getPrice();
        if (!panel.isValidPrice(limitPrice)) {
            return;
        }
        // Each validator reports its own error to the panel's price editor, so a failed check
        // simply returns here.
        if (!validateLotSize(orderSize) || !validateAccount()) {
            return;
        }
        if (confirmOrder) {
            final String suffix = orderSuffix(index);
            final PriceRule pr = contract.getPrecisionRules();
            // For example, a size of 2.0 at a formatted price of 1.25 with index 103 gives the
            // side label, "2.0", the AT text and "1.25" on one line, then the WITH_BRACKET text on
            // a second line. Indexes 100 and 101 have an empty suffix, so they get no second line.
            final StringBuilder sb = new StringBuilder(ViewUtils.getSideLabel(orderSide)).append(" ").append(orderSize).append(" ").append(ResourceLookup.getString(AppResources.StringRes.AT)).append(" ").append(pr.toPrice(limitPrice).toString()).append(LogUtils.isNotEmpty((CharSequence) suffix) ? "\n" + suffix : "");
            callbackTask.schedulePendingOrder(sb.toString(), index);
        } else {
            dispatchOrderAction(index);
        }
    }

    /**
     * Uses the panel's formatter rather than the contract field. The error message shows the size
     * and the required multiple.
     */
    protected boolean validateLotSize(final Double orderSize) {
        final OrderRulesResponse formatter = panel.getFormatter();
        final boolean isNotMultipleOfLotSize = formatter.isNotMultipleOf(orderSize);
        if (isNotMultipleOfLotSize) {
            final String msg = ResourceLookup.getFormattedString(AppResources.StringRes.ORDER_SIZE_NOT_MULTIPLE_LOT_SIZE_ERR, new Object[]{Double.toString(orderSize), formatter.getRequiredMultipleValue().toString()});
            panel.getPriceEditor().onError(msg);
            return false;
        }
        return true;
    }

    /**
     * Rejects the all-accounts choice, because an order is built for one account's display key.
     */
    protected boolean validateAccount() {
        if (Account.isAllAccount(account)) {
            panel.getPriceEditor().onError(ResourceLookup.getString(AppResources.StringRes.YOU_MUST_SPECIFY_ACCOUNT));
            return false;
        }
        return true;
    }

    /**
     * The panel price is cleared even for an index outside 100 to 104, and in that case nothing is
     * placed.
     */
    private void dispatchOrderAction(final int index) {
        panel.clearPrice();
        switch (index) {
            case 100:
                placeLimitOrder();
                break;
            case 101:
                placeStopOrder();
                break;
            case 102:
                placeWithTarget();
                break;
            case 103:
                placeWithBracket();
                break;
            case 104:
                placeWithStop();
                break;
            default:
                break;
        }
    }

    protected void placeWithTarget() {
        // The same millisecond string ties the parent to its child leg: the parent passes it as
        // oca, and the leg passes it as uid.
        final String uid = Long.toString(System.currentTimeMillis());
        final ContractDetails od = buildOrder(OrderType.LIMIT, uid);
        final ContractDetails topLeg = buildTargetOrder(uid);
        od.addLeg(topLeg);
        TradingControl.getInstance().placeOrder(od, panel.getPriceEditor());
    }

    protected void placeWithBracket() {
        // The stop leg is added before the target leg, and both share the parent's uid string.
        final String uid = Long.toString(System.currentTimeMillis());
        final ContractDetails od = buildOrder(OrderType.LIMIT, uid);
        od.addLeg(buildStopOrder(uid));
        od.addLeg(buildTargetOrder(uid));
        TradingControl.getInstance().placeOrder(od, panel.getPriceEditor());
    }

    protected void placeWithStop() {
        final String uid = Long.toString(System.currentTimeMillis());
        final ContractDetails od = buildOrder(OrderType.LIMIT, uid);
        od.addLeg(buildStopOrder(uid));
        TradingControl.getInstance().placeOrder(od, panel.getPriceEditor());
    }

    protected void placeLimitOrder() {
        TradingControl.getInstance().placeOrder(buildOrder(OrderType.LIMIT, null), panel.getPriceEditor());
    }

    protected void placeStopOrder() {
        TradingControl.getInstance().placeOrder(buildOrder(OrderType.STOP, null), panel.getPriceEditor());
    }

    /**
     * The stop trigger moves away from the limit by the row factor: below it for a buy, above it
     * for a sell. The order type comes from the row's getExchange token. For example, a buy at 100
     * with factor 2 and offset 0.5 gives aux 98; under STOP_LIMIT the limit becomes 97.5, and
     * otherwise it is 0.
     */
    private ContractDetails buildStopOrder(final String uid) {
        final double aux = adjustPrice(orderSide, limitPrice, selectedRow.getFactor());
        final OrderType type = OrderType.fromToken(selectedRow.getExchange());
        final double lmt = type == OrderType.STOP_LIMIT ? adjustPrice(orderSide, aux, selectedRow.getOffset()) : 0;
        return createOrder(type, oppositeSide(), lmt, aux, null, uid);
    }

    /**
     * The multiplier is negated, so the target lands on the profit side. A buy at 100 with
     * multiplier 3 gives 100 - (-3) = 103, and a sell gives 97.
     */
    private ContractDetails buildTargetOrder(final String uid) {
        final double lmt = adjustPrice(orderSide, limitPrice, selectedRow.getMultiplier() * -1.0);
        return createOrder(OrderType.LIMIT, oppositeSide(), lmt, 0, null, uid);
    }

    private char oppositeSide() {
        // Any side other than 'B', including an unset side, maps to 'B'.
        return orderSide == 'B' ? 'S' : 'B';
    }

    private ContractDetails buildOrder(final OrderType type, final String uid) {
        // The parent uses limitPrice for both the limit and aux prices. Its uid argument fills the
        // oca slot and its own uid is null, which is the reverse of the legs.
        return createOrder(type, orderSide, limitPrice, limitPrice, uid, null);
    }

    private ContractDetails createOrder(final OrderType type, final char side, final double limitPrice, final double auxPrice, final String oca, final String uid) {
        // Every order is a DAY order. A null account gives a null display key.
        return ContractDetails.create(account != null ? account.getDisplayKey() : null, contractId, Double.valueOf(selectedRow.getPrice()), null, null, exchange, type, side, limitPrice, auxPrice, oca, uid, TimeInForce.DAY.getWireName(), Boolean.FALSE, null, null, Boolean.valueOf(false));
    }

    private static double adjustPrice(final char side, final double limitPrice, final double factor) {
        return side == 'B' ? limitPrice - factor : limitPrice + factor;
    }

    /**
     * Returns an empty string for 100, 101 and any unknown index, so those confirmations have no
     * second line.
     */
    private static String orderSuffix(final int index) {
        switch (index) {
            case 102:
                return ResourceLookup.getString(AppResources.StringRes.WITH_TARGET);
            case 103:
                return ResourceLookup.getString(AppResources.StringRes.WITH_BRACKET);
            case 104:
                return ResourceLookup.getString(AppResources.StringRes.WITH_STOP);
            default:
                break;
        }
        return "";
    }

    /**
     * State class to handle confirmation dialog dispatching.
     */
    private class OrderCallbackTask extends StatefulActivityBinder.OkCancelDialogState {
        private String orderText;
        private int orderIndex;

        @Override
        protected String getMessage() {
            return orderText;
        }

        public OrderCallbackTask() {
            // Uses a qualified super call because OkCancelDialogState is an inner class of the
            // activity binder.
            BookTraderOrderBuilder.this.activity.super();
        }

        /**
         * The fields are assigned inside the posted runnable, so getMessage and onCancel2 see the
         * new text and index only after the worker has run it. It then makes this the current
         * state and asks the activity to re-check its states.
         */
        public void schedulePendingOrder(final String txt, final int idx) {
            final Runnable r = new Runnable() {
                @Override
                public void run() {
                    orderText = txt;
                    orderIndex = idx;
                    setAsCurrentState();
                    activity.postCheckStates();
                }
            };
            WorkerSubsystem.getInstance().post(r);
        }

        @Override
        protected void onOk() {
            // Only refreshes the panel; no order is placed.
            panel.refresh();
        }

        /** The positive button, which the question dialog wires to the cancel callback. */
        @Override
        protected void onCancel2() {
            dispatchOrderAction(orderIndex);
        }
    }
}
