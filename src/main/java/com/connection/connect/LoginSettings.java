/*
 * Contract for the stored login data of a session: username, password, paper user name and login
 * value, loaded token data and a gateway URL. It also declares queries for mapping, connection and
 * login state, with their token objects, plus a clear operation.
 */
package com.connection.connect;

import com.connection.auth2.AuthToken;
import com.connection.auth2.LoadedTokenData;
import com.connection.auth2.LoadedTokenDataList;

public interface LoginSettings extends Credentials {
    public String getUsername();
    public void setUsername(String userName);
    public String getPassword();
    public void setPaperUserName(String paperUserName);
    public void clear();
    public String getLogin();
    public LoadedTokenDataList getAuthenticator();
    public String getGatewayUrl();

    /**
     * These state queries sit alongside the stored username, password and login.
     */
    boolean isUsernameMapped();

    boolean isConnected();

    AuthToken getAuthContext();

    boolean isLoggedIn();

    LoadedTokenData getAuthResult();
}
