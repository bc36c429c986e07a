package com.connection.auth2;

import com.connection.connect.ConnectionParams;

/**
 * The server asks the client for its stored tokens during a login on the given connection. The
 * client answers once, with the tokens it can offer (an empty list when it has none), and the
 * login goes on with them.
 */
public abstract class TokenAuthRequest {
    private final ConnectionParams connectionParams;
    private boolean answered;

    protected TokenAuthRequest(ConnectionParams connectionParams) {
        this.connectionParams = connectionParams;
    }

    public ConnectionParams getConnectionParams() {
        return connectionParams;
    }

    /**
     * Answers the request; a second answer is ignored.
     */
    public final void setTokens(LoadedTokenDataList tokens) {
        synchronized (this) {
            if (answered) {
                return;
            }
            answered = true;
        }
        onTokens(tokens != null ? tokens : new LoadedTokenDataList());
    }

    protected abstract void onTokens(LoadedTokenDataList tokens);
}
