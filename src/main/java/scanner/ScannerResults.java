package scanner;

import java.util.ArrayList;
import java.util.List;

import marketdata.MarketDataMessage;

/**
 * The rows of the running scan, merged from its updates: each update writes its rows at their
 * row numbers, and rows past the total are dropped. The market data of the rows is kept as it
 * arrives.
 */
public class ScannerResults {
    private final List<String> items = new ArrayList<>();
    private final List<String> labels = new ArrayList<>();
    private final List<MarketDataMessage> marketData = new ArrayList<>();
    private int count;

    public synchronized void apply(ScannerUpdate update) {
        String[] ids = update.conidexes();
        String[] names = update.labels();
        for (int i = 0; i < ids.length; i++) {
            int row = update.firstRow() + i;
            while (items.size() <= row) {
                items.add(null);
                labels.add(null);
            }
            items.set(row, ids[i]);
            labels.set(row, names[i]);
        }
        count = update.total();
        while (items.size() > count) {
            items.remove(items.size() - 1);
            labels.remove(labels.size() - 1);
        }
    }

    public synchronized void update(MarketDataMessage message) {
        marketData.add(message);
    }

    /**
     * Hands over the market data received since the last call.
     */
    public synchronized List<MarketDataMessage> takeMarketData() {
        List<MarketDataMessage> taken = new ArrayList<>(marketData);
        marketData.clear();
        return taken;
    }

    public synchronized List<String> items() {
        return new ArrayList<>(items);
    }

    public synchronized List<String> labels() {
        return new ArrayList<>(labels);
    }

    public synchronized int count() {
        return count;
    }
}
