package app.allocation;

import accounts.AccountListener;

/**
 * Told when the selected account changes; usable wherever an account listener is registered.
 */
public interface AccountChangeListener extends AccountListener {
}
