/*
 * Receives portfolio responses built by the handler, with or without a type string.
 */
package app.portfolio;

public interface MessageCallback {
    void onMessage(UPortfolioResponse response);

    void onMessage(String type, UPortfolioResponse response);
}
