package portfolio;

/**
 * Receives an account statement as the server formatted it, or the error text.
 */
public interface StatementCallback {
    void onStatement(String statement);

    void onError(String error);
}
