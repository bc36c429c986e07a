/*
 * Supplies the auth contract, username and session token of an account.
 */
package pricing;

import contract.ComboContract;

public interface AccountInfoProvider {
    ComboContract getAuthInfo();

    String getUsername();

    String getSessionToken();
}
