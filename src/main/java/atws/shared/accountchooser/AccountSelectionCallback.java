package atws.shared.accountchooser;

import app.allocation.Account;

import java.util.List;

/**
 * Receives the outcome of the account chooser: the picked account, or the dismissal of the
 * chooser without a pick, and supplies the keys of the accounts the chooser may offer.
 */
public interface AccountSelectionCallback {

    void onAccountSelected(Account account);

    /** The chooser closed without a pick. */
    void onDismissed();

    /** Keys of the accounts the chooser may offer; null or empty allows every account. */
    List<String> getAccountKeys();
}
