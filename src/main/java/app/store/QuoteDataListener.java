/*
 * Receives one named quote value with its items, or a list of symbols.
 */
package app.store;

import app.ObjectVector;

public interface QuoteDataListener {
    void onQuote(String name, String value, ObjectVector items);

    void onSymbols(String[] symbols);
}
