package accounts;

/**
 * Receives the outcome of an account change request: exactly one method is called per request.
 */
public interface AccountChangeCallback {
    void onChanged();

    void onError(String error);
}
