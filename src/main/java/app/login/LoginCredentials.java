/*
 * Holds a login name and password, each kept encrypted through UserCredentials.encryptValue and
 * decrypted on every getter call. It also holds a mutable paper flag, which equality ignores.
 */
package app.login;

import app.LogUtils;

import com.connection.auth2.AuthenticationHandler;

public class LoginCredentials {

    private final String login;
    private boolean paper;
    private String password;

    public String getLogin() {
        return UserCredentials.decryptValue(this.login);
    }

    public String getPassword() {
        return UserCredentials.decryptValue(this.password);
    }

    public boolean isPaper() {
        return this.paper;
    }

    public void setPaper(boolean paperTrading) {
        this.paper = paperTrading;
    }

    public LoginCredentials(String login, String password, boolean paper) {
        // Encrypting here needs the TradingControl encryption key to be available when the object
        // is built.
        this.login = UserCredentials.encryptValue(login);
        this.password = UserCredentials.encryptValue(password);
        this.paper = paper;
    }

    @Override
    public String toString() {
        boolean security = AuthenticationHandler.isEnabled();
        return new StringBuilder(security ? getLogin() : this.login).append("; pwd=").append(this.password).toString();
    }

    @Override
    public boolean equals(Object obj) {
        boolean equal = true;
        // The instanceof test also returns false for null. Logins are then compared with
        // equalsIgnoreEmpty and passwords with equalsSafe, both on decrypted values.
        if (!(obj instanceof LoginCredentials)) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        LoginCredentials that = (LoginCredentials) obj;
        if (!LogUtils.equalsIgnoreEmpty(getLogin(), that.getLogin()) || !LogUtils.equalsSafe(getPassword(), that.getPassword())) {
            equal = false;
        }
        return equal;
    }

    @Override
    public int hashCode() {
        // Based on the password only, so logins treated alike by equals hash alike.
        return java.util.Objects.hashCode(getPassword());
    }
}
