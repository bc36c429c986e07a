/*
 * Keeps an authentication token as the first item of its list and converts it to and from five
 * text fields: access token, type id, Base64 token data, timestamp and flags. Each change made
 * through saveToken, updateTimestamp, clearToken or save runs the onChange callback given at
 * construction to persist the storage. After that callback, the token is logged when the client
 * environment is ready or authentication handling is enabled.
 */
package atws.shared.persistent;

import android.util.Base64;

import app.LogUtils;
import app.ThrottledLogger;

import atws.shared.app.ClientEnvironment;

import com.connection.auth2.AuthenticationHandler;
import com.connection.auth2.ByteData;
import com.connection.auth2.LoadedTokenData;
import com.connection.auth2.TokenType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TokenStorage extends EncodedValueStorage {

    private final String key;
    private final Runnable onChange;
    private final ThrottledLogger log;

    /**
     * Untyped bridges for the superclass that cast to and from LoadedTokenData.
     */
    @Override
    protected List toFields(Object o) {
        return toFields((LoadedTokenData) o);
    }

    @Override
    protected Object fromFields(List list) {
        return parseToken(list);
    }

    public LoadedTokenData getToken() {
        // The first item is the current token; an empty list gives null.
        return getItems().size() > 0 ? (LoadedTokenData) getItems().get( 0 ) : null;
    }

    @Override
    protected String getStorageName() {
        return key;
    }

    TokenStorage( String streaming_account_, Runnable onChange) {
        this.onChange = onChange;
        // The key serves both as the storage name in error messages and as the logger tag.
        key = "STR " + streaming_account_;
        log = new ThrottledLogger( key);
    }

    protected List<String> toFields( LoadedTokenData t) {
        List<String> fields;
        if (t == null) {
            fields = Collections.emptyList();
        } else {
            fields = new ArrayList<String>();
            fields.add( t.getToken() );
            fields.add( String.valueOf( t.getTokenName().getId()));
            // Example: access token "abc", type id 3, empty data, timestamp 0 and flags 5 give
            // ["abc", "3", "", "0", "5"]; numbers that isZeroOrMaxLong accepts are written as "0",
            // and flag 0 selects Base64's default mode.
            fields.add(t.getTokenType().isEmpty() ? "" : Base64.encodeToString(t.getTokenType().getData(), 0));
            fields.add(LogUtils.isZeroOrMaxLong( t.getTimeStamp() ) ? "0" : String.valueOf( t.getTimeStamp()) );
            fields.add(LogUtils.isZeroOrMaxLong( t.getFlags() ) ? "0" : String.valueOf( t.getFlags()) );
        }
        return fields;
    }

    protected LoadedTokenData parseToken(List<String> fromStatus) {
        LoadedTokenData res;
        // No fields yield an empty token of no type; otherwise fields 0 to 3 must be present, and
        // the flags field is optional.
        if (fromStatus == null || fromStatus.size() == 0) {
            res = LoadedTokenData.forType( (TokenType) null );
        } else {
            String accessToken = fromStatus.get( 0 );
            String typeStr = fromStatus.get( 1 );
            String tokenStr = fromStatus.get( 2 );
            String timeStampStr = fromStatus.get( 3 );
            String flagsStr = fromStatus.size() > 4 ? fromStatus.get( 4 ) : null;

            TokenType tokenType = null;
            try {
                // A non-numeric or null type id is logged and leaves the type null.
                tokenType = TokenType.fromId( Integer.valueOf( typeStr ) );
            } catch (NumberFormatException e) {
                log.logSevere( "Failed to decode token type:" + typeStr);
            }
            // An empty access token keeps only the type and ignores the remaining fields.
            if ( LogUtils.isEmptyText( accessToken ) ) {
                res = LoadedTokenData.forType( tokenType );
            } else {
                long timestamp = LogUtils.isEmptyText( timeStampStr ) ? 0 : Long.valueOf( timeStampStr );
                byte[] token = LogUtils.isEmptyText( tokenStr ) ? new byte[0] : Base64.decode( tokenStr, 0);
                long flags = LogUtils.isEmptyText( flagsStr ) ? 0 : Long.valueOf( flagsStr );
                res = new LoadedTokenData( accessToken, new ByteData( token, ByteData.ByteDataEncoding.STORAGE ), tokenType, timestamp, flags);
            }
        }
        return res;
    }

    public void saveToken(LoadedTokenData token) {
        // Only STORAGE-encoded data may be kept; anything else throws an Error, which
        // saveTokenSafely's catch of Exception does not trap.
        if ( token.getTokenType().getEncType() != ByteData.ByteDataEncoding.STORAGE) {
            throw new IllegalAccessError("Attempt to store non encrypted data!");
        }
        // Clearing before adding leaves exactly one token in the list.
        getItems().clear();
        getItems().add(token);
        onChanged();
    }

    public void updateTimestamp( long localeMsByPing) {
        LoadedTokenData token = getToken();
        if ( token == null ) {
            log.logSevere("Attempt to set timestamp while data is null!");
        } else {
            // Rebuilds the token with the new timestamp; exceptions from saveToken are logged with
            // the given message.
            saveTokenSafely( new LoadedTokenData(token.getToken(),
                                                 token.getTokenType(),
                                                 token.getTokenName(),
                                                 localeMsByPing),
                             "Failed to update timestamp!");
        }
    }

    private void saveTokenSafely( LoadedTokenData token, String onError) {
        try {
            saveToken(token);
        } catch (Exception e) {
            log.logError( onError, e);
        }
    }

    public void clearToken() {
        clearTokenData( getToken());
    }

    protected void clearTokenData(LoadedTokenData tk) {
        if (tk != null) {
            // Keeps the access token and type but empties the data and zeroes the timestamp; a
            // null token does nothing.
            saveTokenSafely(new LoadedTokenData( tk.getToken(), ByteData.EMPTY, tk.getTokenName(), 0 ), "Failed to clear token data!");
        }
    }

    public String getTokenValue() {
        LoadedTokenData t = getToken();
        return t == null ? null : t.getToken();
    }

    public boolean hasUsableToken() {
        LoadedTokenData t = getToken();
        // Requires a stored token that names its user and whose data is non-empty (a cleared one
        // keeps the name, not the data).
        return t != null
               && t.hasToken()
               && !t.getTokenType().isEmpty();
    }

    /** Writes the storage back as it is. */
    public void save() {
        onChanged();
    }

    private void onChanged() {
        // The token is persisted first; logging follows only under the two conditions below.
        onChange.run();
        if ( ClientEnvironment.isReady() || AuthenticationHandler.isEnabled() ) {
            log.logInfoFlag("Saved: " + getToken(), true );
        }
    }

}
