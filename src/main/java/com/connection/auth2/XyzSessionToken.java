/*
 * Holds a session token value as a TokenBlob, decoded through the shared ContextHolder codec when
 * built and encoded again on every read, together with its TokenType and state flag bits.
 * derivePermanent and convertToSoftToken digest the current value with a master key into a new
 * token, or log and return this token unchanged when the type or flags don't allow it. describe
 * and maskToken produce log text that hides most of the value.
 */
package com.connection.auth2;

import com.connection.util.AppLog;
import com.connection.util.BaseUtils;
import com.connection.util.BigBytes;
import com.connection.util.ContextHolder;
import com.connection.util.Mapper;

public class XyzSessionToken {

    /**
     * Stored in decoded form; getTokenBlob re-encodes it with K_IN_MEMORY on each call.
     */
    private final TokenBlob tokenBlob;
    private final TokenType tokenType;
    private final long flags;

    public BigBytes getTokenValue() {
        return buildTokenValue();
    }

    public TokenType getTokenType() {
        return tokenType;
    }

    public long getFlags() {
        return flags;
    }

    /**
     * Tests bit 2, so flags 2 and 3 both count as converted.
     */
    public boolean isSh1Converted() {
        return (this.flags & STATE_FLAG_SH1_CONVERTED) == STATE_FLAG_SH1_CONVERTED;
    }

    /**
     * Static forms take raw flags, so stored flag values can be tested without building a token.
     */
    public static boolean isFallbackEncrypted(long flags) {
        return (flags & STATE_FLAG_FALLBACK_ENCRYPTED) == STATE_FLAG_FALLBACK_ENCRYPTED;
    }

    public static boolean isMarkedForRemove(long flags) {
        return (flags & STATE_FLAG_MARKED_FOR_REMOVE) == STATE_FLAG_MARKED_FOR_REMOVE;
    }

    /* implementation details */

    private static final int STATE_FLAG_MARKED_FOR_REMOVE = 8;
    /**
     * Each state is its own bit (8, 4, 2, 1), so combinations add up; 3 means ST from TST and SH1
     * converted.
     */
    private static final int STATE_FLAG_FALLBACK_ENCRYPTED = 4;
    private static final int STATE_FLAG_SH1_CONVERTED = 2;
    private static final int STATE_FLAG_ST_FROM_TST = 1;

    private BigBytes buildTokenValue() {
        TokenBlob tb = getTokenBlob();
        // Null when the codec returns no blob; otherwise the bytes are read as a non-negative
        // number.
        return tb != null ? new BigBytes(1, tb.getData()) : null;
    }

    public TokenBlob getTokenBlob() {
        return ContextHolder.getCodec().encode(tokenBlob, TokenType.K_IN_MEMORY);
    }

    /**
     * A bare value defaults to SOFT_TOKEN with no flags.
     */
    public XyzSessionToken(BigBytes tokenValue) {
        this(tokenValue, TokenType.SOFT_TOKEN);
    }

    private XyzSessionToken(BigBytes tokenValue, TokenType tokenType) {
        this(tokenValue,tokenType,0L);
    }

    private XyzSessionToken(BigBytes tokenValue, TokenType tokenType, long flags) {
        // tokenValue must not be null, since its bytes are read here.
        this.tokenBlob = ContextHolder.getCodec().decode(tokenValue.getBytes(), TokenType.K_IN_MEMORY);
        this.tokenType = tokenType;
        this.flags = flags;
    }

    /**
     * Refused for TST kinds and already converted tokens, which logs and returns this. Otherwise
     * the result keeps the same token type, but its flags become only SH1_CONVERTED, so bits such
     * as fallback-encrypted are not carried over.
     */
    public XyzSessionToken derivePermanent(String masterKey) {
        XyzSessionToken derived = this;
        if (tokenType.isTst() || isSh1Converted())
            AppLog.error(String.format("Unable to create permanent token: %s", describe()));
        else {
            BigBytes mask = AuthenticationHandler.computeDigest(buildTokenValue(), masterKey);
            derived = new XyzSessionToken(mask, tokenType, STATE_FLAG_SH1_CONVERTED);
        }
        return derived;
    }

    /**
     * Only TST kinds convert, giving a SOFT_TOKEN with flags 3 (ST from TST plus SH1 converted);
     * other kinds log and return this.
     */
    public XyzSessionToken convertToSoftToken(String masterKey) {
        XyzSessionToken st = this;
        // only create soft token from TST
        if (!tokenType.isTst()) {
            AppLog.error(String.format("Unable to create TST ST token: %s", this));
        } else {
            BigBytes commandCode = buildTokenValue();
            BigBytes mask = AuthenticationHandler.computeDigest(commandCode, masterKey);
            st = new XyzSessionToken(mask, TokenType.SOFT_TOKEN, STATE_FLAG_ST_FROM_TST | STATE_FLAG_SH1_CONVERTED);
        }
        return st;
    }

    public static XyzSessionToken of(BigBytes tokenValue,TokenType tokenType,long flags){
        return new XyzSessionToken(tokenValue,tokenType,flags);
    }

    public static XyzSessionToken ofPermanent(BigBytes tokenValue){
        // A null value gives null instead of a token; any other value becomes PERM_TOKEN with
        // flags 2.
        return tokenValue != null ? new XyzSessionToken(tokenValue, TokenType.PERM_TOKEN, STATE_FLAG_SH1_CONVERTED) : null;
    }


    @Override
    public String toString() {
        return describe();
    }

    public String describe() {
        BigBytes tokenValue = buildTokenValue();
        String describeValue = maskToken(tokenValue);
        // The flags text is appended only when flags are nonzero.
        StringBuilder res = new StringBuilder(String.format("XYZSessionToken:%s type=%s", tokenType, describeValue));
        if (this.flags != 0) res.append(describeFlags(flags));
        return res.toString();
    }

    /**
     * Flags 3 give " flags(3):ST from TST, is SH1 converted"; flags 0 give " flags(0):".
     */
    public static String describeFlags(long flags) {
        StringBuilder res = new StringBuilder(String.format(" flags(%s):", flags));
        if (flags != 0) {
            String state = "";
            if ((flags & STATE_FLAG_ST_FROM_TST) == STATE_FLAG_ST_FROM_TST)
                state += "ST from TST";
            if ((flags & STATE_FLAG_SH1_CONVERTED) == STATE_FLAG_SH1_CONVERTED)
                state += (state.length() > 0 ? ", " : "") + "is SH1 converted";
            if (isFallbackEncrypted(flags))
                state += (state.length() > 0 ? ", " : "") + "Fallback-encrypted";
            if (isMarkedForRemove(flags))
                state += (state.length() > 0 ? ", " : "") + "Marked for remove";
            res.append(state);
        }
        return res.toString();
    }

    public static String maskToken(BigBytes tokenValue) {
        String maskedToken = null;
        String tokenHex = tokenValue != null ? tokenValue.toRadixString(16) : null;
        if (tokenHex != null)
            try {
                final String hex = tokenHex;
                maskedToken = BaseUtils.concatenate(new Mapper<Integer, String>() {
                    boolean started;

                    @Override
                    public String apply(Integer f) {
                        String part = null;
                        if (f < hex.length()) {
                            if (f > 9) {
                                // ellipsis once, then nothing for the rest
                                part = started ? "" : "...";
                                started = true;
                            } else {
                                part = f > 4 ? "X" : String.valueOf(hex.charAt(f));
                            }
                        }
                        return part;
                    }
                });
            } catch (Exception e) {
                AppLog.logError("Failed to mask token string!", e);
            }
        // A null value or a masking failure leaves maskedToken null, which is passed through
        // nullToEmpty.
        return BaseUtils.nullToEmpty(maskedToken);
    }
}
