/*
 * Receives a market data stream's start, stop, data tables with id and timestamp, and errors.
 */
package app.order;

import java.util.Hashtable;

public interface MarketDataListener {
    void onData(Hashtable table, Long HashtableId, Long valueTimestamp);

    void onError(String message);

    void onStart();

    void onStop();
}
