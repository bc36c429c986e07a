/*
 * Watches the market records of a fixed set of account names and passes each record's account key,
 * symbol, security type and currency to one callback. subscribe attaches one shared state listener
 * to every named record, then asks TradingControl to refresh positions. refresh pushes each
 * record's current values through the same listener without waiting for an event. The ACCOUNT_KEY
 * constants are qualified forms of the text ACCOUNT built by StringUtils.withQualifier.
 */
package app.allocation;

import app.StringUtils;
import marketdata.ColumnIds;
import marketdata.Flags;
import pricing.MarketRecord;
import pricing.StateListener;
import pricing.TradingControl;

// Subscribes to the market records of the given accounts and reports their updates to the callback
public class AccountAllocationUpdater {

    public static final String ACCOUNT_KEY_10  = StringUtils.withQualifier(-10, "ACCOUNT");
    public static final String ACCOUNT_KEY_20  = StringUtils.withQualifier(-20, "ACCOUNT");

    public static final String ACCOUNT_KEY_11  = StringUtils.withQualifier(-11, "ACCOUNT");
    public static final String ACCOUNT_KEY_12  = StringUtils.withQualifier(-12, "ACCOUNT");
    public static final String ACCOUNT_KEY_13  = StringUtils.withQualifier(-13, "ACCOUNT");
    public static final String ACCOUNT_KEY_25  = StringUtils.withQualifier(-25, "ACCOUNT");
    public static final String ACCOUNT_KEY_14  = StringUtils.withQualifier(-14, "ACCOUNT");

    public static final String ACCOUNT_KEY_24  = StringUtils.withQualifier(-24, "ACCOUNT");

    public static final String ACCOUNT_KEY_21  = StringUtils.withQualifier(-21, "ACCOUNT");
    public static final String ACCOUNT_KEY_22  = StringUtils.withQualifier(-22, "ACCOUNT");
    public static final String ACCOUNT_KEY_23  = StringUtils.withQualifier(-23, "ACCOUNT");

    public static final String ACCOUNT_KEY_26  = StringUtils.withQualifier(-26, "ACCOUNT");
    public static final String ACCOUNT_KEY_27  = StringUtils.withQualifier(-27, "ACCOUNT");
    public static final String ACCOUNT_KEY_30  = StringUtils.withQualifier(-30, "ACCOUNT");
    public static final String ACCOUNT_KEY_31  = StringUtils.withQualifier(-31, "ACCOUNT");

    public static final String ACCOUNT_KEY_32  = StringUtils.withQualifier(-32, "ACCOUNT");

    public interface AccountUpdateListener {
        void onUpdate(final String accountKey, final String symbolName, final String secType, final String currency);
    }

    private final AccountUpdateListener callback;
    /**
     * The array is kept as the caller passed it and every loop walks it in order; an empty array
     * subscribes nothing, yet positions are still refreshed.
     */
    private final String[] accountNames;

    public AccountAllocationUpdater(final String[] accountNames, final AccountUpdateListener callback) {
        this.accountNames = accountNames;
        this.callback = callback;
    }

    /**
     * One listener instance serves every record, so records are told apart only by the account key
     * handed to the callback.
     */
    private final StateListener listener = new StateListener() {
        // Built once from FLD_35 and FLD_50, this flag set is returned by getState for every
        // subscription.
        private final Flags flags = new Flags(ColumnIds.FLD_35, ColumnIds.FLD_50);

        @Override
        public void onEvent(MarketRecord record) {
            // Copies the callback to a local and skips the call when it is null, so a null
            // callback makes events no-ops here.
            AccountUpdateListener cb = callback;
            if (cb != null) {
                cb.onUpdate(record.getAccountKey(), record.getSymbolName(), record.getSecurityType(), record.getCurrency());
            }
        }

        @Override
        public Flags getState() {
            return flags;
        }
    };

    public void subscribe() {
        final TradingControl tm = TradingControl.getInstance();
        for(int i=0;i<accountNames.length;i++) {
            tm.getMarketRecord(accountNames[i]).subscribe(listener, true);
        }
        // Runs once after the loop, not once per account.
        tm.refreshPositions();
    }

    public void subscribeAndReport() {
        final TradingControl tm = TradingControl.getInstance();
        for(int i=0;i<accountNames.length;i++) {
            MarketRecord record = tm.getMarketRecord(accountNames[i]);
            record.unsubscribe(listener, true);
            // Reports each record with an empty security type and a null currency, unlike the
            // listener path, which passes the record's own values.
            callback.onUpdate(record.getAccountKey(), record.getSymbolName(), "", null);
        }
        tm.refreshPositions();
    }

    public void refresh() {
        final TradingControl tm = TradingControl.getInstance();
        for(int i=0;i<accountNames.length;i++) {
            MarketRecord rec = tm.getMarketRecord(accountNames[i]);
            // Calls the listener directly, so the callback fires once per account name, in array
            // order, on the calling thread.
            listener.onEvent(rec);
        }
    }
}
