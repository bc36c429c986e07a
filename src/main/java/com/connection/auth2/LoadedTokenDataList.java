package com.connection.auth2;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Maps each token kind to its one loaded token and answers which kinds are present, with lookups
 * by kind, by matcher and by position. A later token of the same kind replaces an earlier one.
 * Copies made here are shallow, so the token objects are shared.
 */
public class LoadedTokenDataList extends HashMap<TokenType, LoadedTokenData> {
    public LoadedTokenDataList() {
    }

    public LoadedTokenDataList(LoadedTokenData t) {
        this.put(t.getTokenName(), t);
    }

    /**
     * When the list has duplicate kinds, the last one wins.
     */
    public LoadedTokenDataList(List<LoadedTokenData> d) {
        for (LoadedTokenData t : d) {
            this.put(t.getTokenName(), t);
        }
    }

    public LoadedTokenDataList(LoadedTokenDataList hasValidToken) {
        this.putAll(hasValidToken);
    }

    public boolean hasTst() {
        return this.get(TokenType.TST_TOKEN) != null || this.get(TokenType.TST_PIN_TOKEN) != null;
    }

    public boolean hasTstOnly() {
        return hasTst() && !hasSoftToken();
    }

    public boolean hasSoftToken() {
        return this.getSoftToken() != null;
    }

    public LoadedTokenData getSoftToken() {
        return this.get(TokenType.SOFT_TOKEN);
    }

    public boolean hasPermToken() {
        return this.get(TokenType.PERM_TOKEN) != null;
    }

    /**
     * The plain TST is preferred; the PIN variant is returned only when the plain one is missing,
     * and null when both are missing.
     */
    public LoadedTokenData getTstOrPin() {
        LoadedTokenData newData = this.get(TokenType.TST_TOKEN);
        return newData != null ? newData : this.get(TokenType.TST_PIN_TOKEN);
    }

    /**
     * A list of the temporary tokens only (TST and TST with PIN).
     */
    public LoadedTokenDataList getTstTokens() {
        LoadedTokenDataList res = new LoadedTokenDataList();
        // Checks both temporary kinds and leaves out missing ones, so the result may be empty.
        for (TokenType type : new TokenType[]{TokenType.TST_TOKEN, TokenType.TST_PIN_TOKEN}) {
            LoadedTokenData token = this.get(type);
            if (token != null) {
                res.put(type, token);
            }
        }
        return res;
    }

    public LoadedTokenDataList withoutSoftToken() {
        LoadedTokenDataList res = new LoadedTokenDataList(this);
        res.remove(TokenType.SOFT_TOKEN);
        return res;
    }

    public void removePermToken() {
        this.remove(TokenType.PERM_TOKEN);
    }

    public LoadedTokenData getPermToken() {
        return this.get(TokenType.PERM_TOKEN);
    }

    /**
     * Returns the first token for which the matcher's compareTo gives 0, or null. The map's
     * iteration order is unspecified, so with several matches any of them may come back.
     */
    public LoadedTokenData findMatching(Comparable<LoadedTokenData> matcher) {
        for (LoadedTokenData token : this.values()) {
            if (matcher.compareTo(token) != 0) continue;
            return token;
        }
        return null;
    }

    public LoadedTokenData findByType(final TokenType tokenType) {
        return this.findMatching(new Comparable<LoadedTokenData>() {

            @Override
            public int compareTo(LoadedTokenData o) {
                int result;

                // Gives zero when the kind is the same object or has the same id, so either counts
                // as a match.
                result = o.getTokenName() == tokenType ? 0 : Integer.compare(o.getTokenName().getId(), tokenType.getId());

                return result;
            }
        });
    }

    public void putToken(LoadedTokenData token) {
        this.put(token.getTokenName(), token);
    }

    /**
     * Returns any one token in unspecified map order, or null when the list is empty.
     */
    public LoadedTokenData first() {
        Iterator<LoadedTokenData> iter = this.values().iterator();

        LoadedTokenData result;
        if (iter.hasNext()) {
            result = iter.next();
        } else {
            result = null;
        }

        return result;
    }

    @Override
    public String toString() {
        return "LoadedTokenDataList hasTST:" + this.hasTst() + " hasPST:" + this.hasPermToken();
    }
}
