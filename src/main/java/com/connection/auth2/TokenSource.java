package com.connection.auth2;

import com.connection.connect.LoginSettings;

/**
 * Supplies the login settings for a connection and takes the loaded tokens back.
 */
public interface TokenSource {
    LoginSettings getConnection();

    void setTokens(LoadedTokenDataList loadedTokenDataList);
}
