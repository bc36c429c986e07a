/*
 * Receives the result of a quote request: URL and phone contact links, or an error text.
 */
package app.alerts;

import app.ObjectVector;

public interface QuoteCallback {
    void onQuotes(ObjectVector links, ObjectVector phoneLinks);

    void onError(String message);
}
