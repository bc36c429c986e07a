/*
 * Loads order rules for one symbol and derives the amount an alert form starts from. init or
 * updateFrom set the symbol and title, then call refresh, which starts the progress state and
 * sends a rules request through TradingControl, cancelling any one still pending. A response for
 * the current symbol is stored and runs the action state, which marks the data loaded, picks the
 * amount and asks the host to refresh the alert. initHandlers must run first, because refresh and
 * the request callbacks use the states it creates.
 */
package atws.shared.activity.alerts;

import app.ConcatUtils;
import app.LogUtils;
import atws.shared.activity.base.StatefulActivityBinder;
import atws.shared.activity.options.ContractSelection;
import app.quote.QuotePersistentItem;
import app.order.OrderRulesResponse;
import app.order.ResultCallback;
import pricing.PriceRule;
import pricing.TradingControl;

import android.app.Activity;

import java.util.Objects;

public class OrderRulesController {

    /**
     * Default price passed to init; it is parsed once when rules arrive, then cleared so later
     * loads use the limit price.
     */
    String pendingKey;
    Double amount;
    boolean loaded = false;
    /**
     * Null until a response for the current symbol arrives; updateFrom resets it so refresh sends
     * a new request.
     */
    OrderRulesResponse rules;
    AlertHost callback;
    private final StatefulActivityBinder<?> owner;


    private StatefulActivityBinder.ProgressState key;
    private StatefulActivityBinder.ActivityActionState text;
    private StatefulActivityBinder.MessageState errorHandler;
    /**
     * Symbol whose rules are requested; responses for any other symbol are ignored.
     */
    private String key2;
    private String text2;
    /**
     * Handle of the in-flight request, kept so a newer request can cancel it; reset to null when a
     * result or error arrives.
     */
    private String pendingRequest;
    /**
     * Stays null until setPrecision is first called; getPrecision falls back to 10 until then.
     */
    private Integer precision;

    public OrderRulesController(StatefulActivityBinder<?> owner, AlertHost callback) {
        this.owner = owner;
        this.callback = callback;
    }

    public String getKey() {
        return key2;
    }

    public String getText() {
        return text2;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public double getAmount() {
        // Returns 0 before any rules have loaded.
        return amount != null ? amount : 0d;
    }

    public int getPrecision() {
        return precision != null ? precision : 10;
    }

    public PriceRule getRulesResult() {
        return rules == null ? null : rules.getPrecisionRules();
    }

    public void initHandlers() {
        // Progress state whose runnable finishes the host activity, if there still is one.
        key = owner.new ProgressState(true, new Runnable() {

            @Override
            public void run() {
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }

        });

        // A raw owner: javac cannot write the signature of an inner class of a captured wildcard type.
        @SuppressWarnings("rawtypes")
        StatefulActivityBinder rawOwner = Objects.<StatefulActivityBinder<?>> requireNonNull(owner);
        // Runs after rules arrive. With a pending default price, the amount is the denominator
        // parsed from it by the precision rules; without one, it is the response's limit price.
        text = rawOwner.new ActivityActionState() {
            @Override
            protected void execute() {
                if (rules != null) {
                    loaded = true;
                    if (pendingKey != null) {
                        amount = getRulesResult().parse(pendingKey).getDenominator();
                        pendingKey = null;
                    } else {
                        amount = rules.getLimitPrice();
                    }
                    callback.refreshAlert();
                }
            }
        };

        errorHandler = owner.new MessageState();
    }

    /**
     * Needs loaded rules: the price is formatted with the response's threshold format, parsed back
     * by the precision rules, and the parsed denominator is returned.
     */
    public double convert(double price) {
        return getRulesResult().parseAuto(rules.formatThreshold(price)).getDenominator();
    }

    /**
     * Only the first call sets the precision; later calls leave it unchanged.
     */
    public void setPrecision(int p) {
        if (precision == null) {
            precision = p;
        }
    }

    /**
     * Only the first call takes effect, because key2 is set from then on; later symbol changes go
     * through updateFrom.
     */
    public void init(String newKey, String newTitle, String defPrice) {
        if (key2 == null) {
            key2 = newKey;
            text2 = newTitle;
            pendingKey = defPrice;
            refresh();
        }
    }

    /**
     * Builds the title from the quote item. Example: underlying "ABC", description1 "MAR 50 CALL"
     * gives "ABC MAR 50 CALL"; the underlying is not prepended again when description1 already
     * contains it, and stands alone when description1 is empty. A non-empty description2 is then
     * appended after a space.
     */
    public void updateFrom(ContractSelection selection) {
        key2 = selection.getSymbol();
        QuotePersistentItem item = selection.getQuoteItem();
        String title = item.getDescription1();
        String underlying = item.getUnderlying();
        if (!LogUtils.isEmpty(title)) {
            if (!title.contains(underlying)) {
                title = underlying + " " + title;
            }
        } else {
            title = underlying;
        }

        if (LogUtils.isNotEmpty(item.getDescription2())) {
            title = ConcatUtils.concat(title, " ", item.getDescription2());
        }

        text2 = title;
        // Dropping cached rules makes refresh request them again for the new symbol.
        rules = null;
        refresh();
    }

    public void displayMessage(String mess) {
        errorHandler.show(mess);
    }

    /**
     * Does nothing without a symbol or when rules are already loaded, so repeated calls send no
     * duplicate request.
     */
    private void refresh() {
        if (key2 != null && rules == null) {
            key.start();
            loaded = false;
            requestRules(key2);
        }
    }

    private void requestRules(final String symbol) {
        // Cancels the previous request so only the latest symbol's response can still arrive.
        TradingControl.getInstance().cancelRequest(pendingRequest);

        pendingRequest = TradingControl.getInstance().requestOrderRules(symbol, 'B', null, new ResultCallback() {
            @Override
            public void onResult(OrderRulesResponse rulesResponse) {
                pendingRequest = null;
                // A response for a symbol replaced by updateFrom in the meantime is discarded.
                if (symbol.equals(key2)) {
                    owner.setRow(key);
                    rules = rulesResponse;
                    onRulesLoaded();
                }
            }

            @Override
            public void onError(String msg) {
                pendingRequest = null;
                LogUtils.logFailure("Oreder rules request failed:" + msg);
                // The runnable passed with the error sets the error state on the owner and asks
                // the host to finish the activity.
                errorHandler.showError(msg, new Runnable() {
                    @Override
                    public void run() {
                        owner.setRow(errorHandler);
                        callback.finishActivity();
                    }
                });
            }
        });
    }

    private void onRulesLoaded() {
        text.start();
    }

    private Activity getActivity() {
        return callback.getActivity();
    }

    public void setCallback(AlertHost callback) {
        this.callback = callback;
    }
}
