/*
 * Holds one shared cache of available currency pairs, keyed by the currency they are traded from,
 * together with the base currency and a map of requests still in progress. requestCurrenciesFor
 * answers from the cache when it can. Otherwise it reuses or creates an AvailableCurrenciesHandler
 * for that key and queues the callback on it; the handler later fills the cache, notifies
 * callbacks and removes itself from the pending map. canTradeDirectly reads only the cache, so it
 * can give true only after the source currency's pairs have arrived.
 */
package atws.shared.currencies;

import app.LogUtils;

import atws.shared.util.ResultCallback;
import atws.shared.util.ViewUtils;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import messages.MessageProxy;
import messages.core.FixTags;

/**
 * Consolidated Available Currencies logic.
 */
public class CurrencyDataManager {

    public static final CurrencyDataManager INSTANCE = new CurrencyDataManager();
    /**
     * The handler uses these tags to group the normalized reply into the token vectors that
     * CurrencyPair.fromMessage reads.
     */
    public static final int[] REQUIRED_TAGS = {FixTags.symbol.getTag()};

    private CurrencyDataManager() {
    }

    /**
     * reset leaves this cache as it is, so pairs fetched earlier stay available.
     */
    private Map<String, List<CurrencyPair>> currencyPairs = new ConcurrentHashMap<>();

    private String baseCurrency;

    /**
     * At most one handler per requested key; clearing it makes late replies to old handlers be
     * ignored.
     */
    private Map<String, AvailableCurrenciesHandler> pendingRequests = new ConcurrentHashMap<>();

    Map<String, AvailableCurrenciesHandler> getPendingRequests() {
        return pendingRequests;
    }

    public Map<String, List<CurrencyPair>> getCurrencyPairs() {
        return currencyPairs;
    }

    public String getBaseCurrency() {
        return baseCurrency;
    }

    void setBaseCurrency(String baseCurrency) {
        this.baseCurrency = baseCurrency;
    }

    public boolean canTradeDirectly(String to) {
        return canTradeDirectly(baseCurrency, to);
    }

    /**
     * Example: if pairs cached for USD include EUR.USD, canTradeDirectly("USD", "EUR") returns
     * true. If nothing is cached for the source currency, it logs and returns false.
     */
    public boolean canTradeDirectly(String from, String to) {
        if (LogUtils.isNotEmpty(from) && LogUtils.isNotEmpty(to)) {
            List<CurrencyPair> pairs = currencyPairs.get(from);
            if (pairs == null) {
                LogUtils.logFailure("NB! AvailableCurrenciesDataManager.canTradeDirectly(..) has been called before the Available Data was retrieved for 'tradeFrom' currency. tradeFrom=" + from + ", tradeTo=" + to);
            } else {
                for (CurrencyPair pair : pairs) {
                    if (pair.involvesCurrency(to)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public void requestCurrencies(CurrencyCallback c) {
        requestCurrenciesFor("BASE_CURRENCY", c);
    }

    public void requestCurrenciesFor(String fromCurrency, CurrencyCallback c) {
        List<CurrencyPair> result = null;
        // The BASE_CURRENCY key is resolved through the stored base currency, so it can hit the
        // cache only after a base reply has set it.
        if (LogUtils.equalsText("BASE_CURRENCY", fromCurrency)) {
            String base = baseCurrency;
            if (LogUtils.isNotEmpty(base)) {
                result = currencyPairs.get(base);
            }
        } else {
            result = currencyPairs.get(fromCurrency);
        }

        if (result != null) {
            c.onResult(result);
        } else {
            // Concurrent requests for the same key share one handler and one fetch.
            AvailableCurrenciesHandler handler = pendingRequests.get(fromCurrency);
            if (handler == null) {
                handler = createPendingRequest(fromCurrency);
            }
            // The done check and addCallback run under the same lock, so a callback is either
            // queued or answered directly below.
            synchronized (handler.done) {
                if (!handler.done.get()) {
                    if (c != null) {
                        handler.addCallback(c);
                    }
                    return;
                }
            }
            // Reached when the handler finished before the lock was taken, so the result is read
            // from the cache under fromCurrency.
            if (c != null) {
                c.onResult(currencyPairs.get(fromCurrency));
            }
        }
    }

    private AvailableCurrenciesHandler createPendingRequest(String fromCurrency) {
        final AvailableCurrenciesHandler handler = new AvailableCurrenciesHandler(this, fromCurrency);
        pendingRequests.put(fromCurrency, handler);
        // After about 200 ms, a background thread hands the handler a new MessageProxy, so
        // callbacks run on that thread rather than the caller's.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ViewUtils.sleep(200);
                handler.handleMessage(new MessageProxy("", true));
            }
        }).start();
        return handler;
    }

    /**
     * Forgets pending requests and the base currency, but keeps the cached pairs.
     */
    public void reset() {
        pendingRequests.clear();
        baseCurrency = null;
    }

    public static abstract class CurrencyCallback implements ResultCallback<List<CurrencyPair>> {
    }
}
