package com.connection.auth2;

import com.connection.util.BaseUtils;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Holds one stored token with its type bytes, token kind, time stamp and flag bits, and keeps the
 * token text in memory only in encrypted form. Instances don't change: the flag helpers return new
 * copies, and getMethod picks the token blob form from the flags.
 */
public class LoadedTokenData {
    /**
     * Made once when the class loads and shared by all instances; encodedToken is only ever
     * decrypted with it.
     */
    private static final byte[] KEY = BaseUtils.randomBytes();
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMdd-HH:mm:ss");
    private final String encodedToken;
    private final ByteData tokenType;
    private final TokenType tokenName;
    private final long timeStamp;
    private final long flags;

    public ByteData getTokenType() {
        return this.tokenType;
    }

    public TokenType getTokenName() {
        return this.tokenName;
    }

    public long getTimeStamp() {
        return this.timeStamp;
    }

    public long getFlags() {
        return this.flags;
    }

    /**
     * Decrypts on every call, since nothing is cached in plain form.
     */
    public String getToken() {
        return BaseUtils.decrypt(this.encodedToken, KEY);
    }

    public String getValue() {
        return getToken();
    }

    public boolean hasToken() {
        return BaseUtils.isNotEmpty((CharSequence) this.getToken());
    }

    public boolean isMarkedForRemove() {
        return XyzSessionToken.isMarkedForRemove(this.flags);
    }

    /**
     * Builds the blob from the type bytes: as FALLBACK when the flags say fallback encryption, and
     * as NATIVE_API otherwise.
     */
    public TokenBlob getMethod() {
        TokenBlob.TokenBlobType blobType2
                = XyzSessionToken.isFallbackEncrypted(this.flags)
                ? TokenBlob.TokenBlobType.FALLBACK
                : TokenBlob.TokenBlobType.NATIVE_API;

        return TokenBlob.create(this.getTokenType().getData(), blobType2);
    }

    public LoadedTokenData(String token, ByteData tokenType, TokenType tokenName) {
        this(token, tokenType, tokenName, 0L);
    }

    public LoadedTokenData(String token, ByteData tokenType, TokenType tokenName, long timeStamp) {
        this(token, tokenType, tokenName, timeStamp, 0L);
    }

    public LoadedTokenData(String token, ByteData tokenType, TokenType tokenName, long timeStamp, long flags) {
        this.encodedToken = BaseUtils.encrypt(token, KEY);
        this.tokenType = tokenType;
        this.tokenName = tokenName;
        this.timeStamp = timeStamp;
        this.flags = flags;
    }

    /**
     * A placeholder holding an empty token, ByteData.EMPTY type bytes, a zero time stamp and zero
     * flags.
     */
    public static LoadedTokenData forType(TokenType tokenName) {
        return new LoadedTokenData("", ByteData.EMPTY, tokenName);
    }

    /**
     * Sets bit 8 in a copy: flags 4 become 12, and 12 stay 12.
     */
    public static LoadedTokenData withFlag(LoadedTokenData token) {
        return new LoadedTokenData(token.getToken(), token.getTokenType(), token.getTokenName(), token.getTimeStamp(), token.getFlags() | 8L);
    }

    /**
     * Flips bit 8 in a copy: 12 becomes 4, and 4 becomes 12.
     */
    public static LoadedTokenData withToggledFlag(LoadedTokenData token) {
        return new LoadedTokenData(token.getToken(), token.getTokenType(), token.getTokenName(), token.getTimeStamp(), token.getFlags() ^ 8L);
    }

    @Override
    public String toString() {
        // Flags and time stamp are left out of the text when they are zero; the time stamp is read
        // as milliseconds since the epoch.
        String flagsStr = this.flags != 0L ? XyzSessionToken.describeFlags(this.flags) : "";
        String firedDateStr = this.timeStamp != 0L ? " time-stamp=" + DATE_FORMAT.format(new Date(this.timeStamp)) : "";

        String result = "LoadedTokenData:" + this.tokenName + " " + this.tokenType
                + flagsStr + firedDateStr;

        return result;
    }

}
