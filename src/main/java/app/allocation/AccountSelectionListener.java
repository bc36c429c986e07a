package app.allocation;

/**
 * Told when another account is selected in an account chooser.
 */
public interface AccountSelectionListener {
    void onSelectionChanged(Account account);
}
