package com.connection.auth2;

import android.util.Pair;
import com.connection.util.StatusCodeWithFlag;

/**
 * Collects the settings for one mobile auth run: request flag bits that choose the token
 * protocols, publish and keep masks for tokens, the token bytes and their encoding, the server
 * version range, the server's auth config and an error status. Setters change this object and
 * return it for chaining, and a second set of methods offers the same operations under other
 * names. The query methods each read bits, and toString lists the set bits in words for logs.
 */
public class MobileAuthParams {
    public static String DEFAULT_KEY_NAME = "DEFAULT_KEY";
    private long requestFlags;
    private long publishFlags;
    private byte[] tokenBytes;
    private TokenEncoding tokenSource;
    private Pair<Integer, Integer> serverVersionRange;
    private AuthHandler.AuthConfig serverInfo;
    private StatusCodeWithFlag errorThread;
    /**
     * Long.MAX_VALUE means no keep mask was given, so hasKeepFlags is false until setKeepFlags
     * stores another value.
     */
    private long keepFlags = Long.MAX_VALUE;

    public boolean hasRequestFlags() {
        return this.requestFlags != 0L;
    }

    public boolean hasKeepFlags() {
        return this.keepFlags != Long.MAX_VALUE;
    }

    public long getRequestFlags() {
        return this.requestFlags;
    }

    public boolean hasPublishFlags() {
        return this.publishFlags != 0L;
    }

    public long getPublishFlags() {
        return this.publishFlags;
    }

    public long getKeepFlags() {
        return this.keepFlags;
    }

    public byte[] getTokenBytes() {
        return this.tokenBytes;
    }

    public TokenEncoding getTokenSource() {
        return this.tokenSource;
    }

    public StatusCodeWithFlag getErrorThread() {
        return this.errorThread;
    }

    /**
     * Formats as "min..max", e.g. 30 and 40 give "30..40"; returns null when no range was set.
     */
    public String getServerRange() {
        return this.serverVersionRange == null ? null : MobileAuthParams.formatRange(this.serverVersionRange.first.intValue(), this.serverVersionRange.second.intValue());
    }

    /**
     * Exact match: only the value 2 counts, so 3 (soft plus permanent soft) is not a token
     * request.
     */
    public boolean isTokenRequest() {
        return this.requestFlags == 2L;
    }

    /**
     * Exact values only, 16 or 48 (16 plus the PIN bit 32); any other combination of bits gives
     * false.
     */
    public boolean isPasswordRequest() {
        return this.requestFlags == 16L || this.requestFlags == 48L;
    }

    /**
     * Each has-method tests one request bit: 1 here, 2 for hasPermSoftToken, 4 for hasTwsRoToken,
     * 8 for hasApiInfoToken, 16 for hasTouchSoftToken and 32 for isTstBasedOnPin.
     */
    public boolean hasSoftToken() {
        return (this.requestFlags & 1L) == 1L;
    }

    private boolean hasTwsRoToken() {
        return (this.requestFlags & 4L) == 4L;
    }

    private boolean hasApiInfoToken() {
        return (this.requestFlags & 8L) == 8L;
    }

    public boolean hasTouchSoftToken() {
        return (this.requestFlags & 0x10L) == 16L;
    }

    private boolean hasPermSoftToken() {
        return (this.requestFlags & 2L) == 2L;
    }

    public boolean isTstBasedOnPin() {
        return (this.requestFlags & 0x20L) == 32L;
    }

    /**
     * The publish checks require every bit of the AuthMethod mask to be set, not just one.
     */
    public boolean isPublishPst() {
        return (this.getPublishFlags() & (long) AuthMethod.PERMANENT_TYPE.getMask()) == (long) AuthMethod.PERMANENT_TYPE.getMask();
    }

    public boolean isPublishSt() {
        return (this.getPublishFlags() & (long) AuthMethod.SOFT_TYPE.getMask()) == (long) AuthMethod.SOFT_TYPE.getMask();
    }

    public boolean isPublishTst() {
        return (this.getPublishFlags() & (long) AuthMethod.TST_TYPE.getMask()) == (long) AuthMethod.TST_TYPE.getMask();
    }

    /**
     * True when none of bits 1, 2 and 16 is set, e.g. for 0, 4 or 32 alone; 17 gives false.
     */
    public boolean isPlainPassword() {
        return !hasSoftToken() && !hasPermSoftToken() && !hasTouchSoftToken();
    }

    /**
     * Maps the server's soft level through AuthMethod.fromId, and gives NULL_TYPE before a server
     * config is set.
     */
    public AuthMethod getTokenType() {
        return this.serverInfo != null ? AuthMethod.fromId(Integer.valueOf(this.serverInfo.getSoftLevel())) : AuthMethod.NULL_TYPE;
    }

    /**
     * Keeps the given array itself rather than a copy, so later changes to it show through
     * getTokenBytes.
     */
    public MobileAuthParams withToken(byte[] tokenBytes, TokenEncoding tokenSource) {
        this.tokenBytes = tokenBytes;
        this.tokenSource = tokenSource;
        return this;
    }

    public MobileAuthParams setRequestFlags(long flags) {
        this.requestFlags = flags;
        return this;
    }

    public MobileAuthParams setPublishFlags(long flags) {
        this.publishFlags = flags;
        return this;
    }

    public MobileAuthParams setKeepFlags(long flags) {
        this.keepFlags = flags;
        return this;
    }

    public MobileAuthParams setServerVersionRange(Pair<Integer, Integer> range) {
        this.serverVersionRange = range;
        return this;
    }

    /**
     * The auth config the server announced when it started the auth, null before that.
     */
    public AuthHandler.AuthConfig getServerInfo() {
        return this.serverInfo;
    }

    public MobileAuthParams setServerInfo(AuthHandler.AuthConfig serverInfo) {
        this.serverInfo = serverInfo;
        return this;
    }

    public MobileAuthParams setErrorThread(StatusCodeWithFlag errorThread) {
        this.errorThread = errorThread;
        return this;
    }

    /**
     * Adds the soft-token mask to the publish flags and keeps whatever bits were already set.
     */
    public void markPublishSt() {
        this.publishFlags |= (long) AuthMethod.SOFT_TYPE.getMask();
    }

    /**
     * False before a server config is set, whatever the version.
     */
    public boolean isServerAtLeast38() {
        return this.serverInfo != null && this.serverInfo.getVersion() >= 38;
    }

    @Override
    public String toString() {
        StringBuilder details = new StringBuilder();
        // Request flags of zero are shown as "PWD auth"; otherwise each set bit adds a name,
        // joined by ", ".
        if (this.hasRequestFlags()) {
            if (this.hasSoftToken()) {
                details.append("hasSofToken");
            }
            if (this.hasPermSoftToken()) {
                details.append(details.length() > 0 ? ", " : "").append("hasPermSofToken");
            }
            if (this.hasTwsRoToken()) {
                details.append(details.length() > 0 ? ", " : "").append("hasTwsRoToken");
            }
            if (this.hasApiInfoToken()) {
                details.append(details.length() > 0 ? ", " : "").append("hasApiInfoToken");
            }
            if (this.hasTouchSoftToken()) {
                details.append(details.length() > 0 ? ", " : "").append("hasTouchSoftToken");
            }
            if (this.isTstBasedOnPin()) {
                details.append(details.length() > 0 ? ", " : "").append("tstBasedOnPin");
            }
        } else {
            details.append("PWD auth");
        }
        // Only a positive publish value is listed, so one with the sign bit set is left out. Names
        // appear in TST, ST, PST order, joined by ";".
        if (this.publishFlags > 0L) {
            StringBuilder publish = new StringBuilder();
            if (this.isPublishTst()) {
                publish.append("TST");
            }
            if (this.isPublishSt()) {
                publish.append(publish.length() > 0 ? ";" : "").append("ST");
            }
            if (this.isPublishPst()) {
                publish.append(publish.length() > 0 ? ";" : "").append("PST");
            }
            details.append(details.length() > 0 ? ",|" : "").append(String.format("requested to Publish(%s):", this.publishFlags)).append(publish);
        }
        // Printed only when a keep mask was set, with names in ST, PST, TST order; when no known
        // bit is set, only the "keep tokens(n)" part appears.
        if (this.keepFlags != Long.MAX_VALUE) {
            details.append("|").append(String.format("keep tokens(%s)", this.keepFlags));
            StringBuilder keep = new StringBuilder();
            if ((this.keepFlags & (long) AuthMethod.SOFT_TYPE.getMask()) == (long) AuthMethod.SOFT_TYPE.getMask()) {
                keep.append("ST");
            }
            if ((this.keepFlags & (long) AuthMethod.PERMANENT_TYPE.getMask()) == (long) AuthMethod.PERMANENT_TYPE.getMask()) {
                keep.append(keep.length() > 0 ? ";" : "").append("PST");
            }
            if ((this.keepFlags & (long) AuthMethod.TST_TYPE.getMask()) == (long) AuthMethod.TST_TYPE.getMask()) {
                keep.append(keep.length() > 0 ? ";" : "").append("TST");
            }
            details.append(keep.length() > 0 ? ":" : "").append(keep).append(keep.length() > 0 ? "|" : "");
        }
        // The server config and the error, when present, are appended after ";" using their own
        // toString.
        if (this.serverInfo != null) {
            details.append(";").append(this.serverInfo);
        }
        if (this.errorThread != null) {
            details.append(";error:").append(this.errorThread);
        }

        return "MobileAuthParams[" + details.toString() + "]";
    }

    // The same operations under the names the session code uses.

    /**
     * Which auth protocols (token kinds) the server may use: the request flags.
     */
    public MobileAuthParams withAuthMask(long mask) {
        return setRequestFlags(mask);
    }

    /**
     * Which tokens are to be kept: the keep flags.
     */
    public MobileAuthParams withTokenMask(long mask) {
        return setKeepFlags(mask);
    }

    /**
     * Same as setPublishFlags, so it replaces the publish mask rather than adding to it.
     */
    public MobileAuthParams setPublishMask(long mask) {
        return setPublishFlags(mask);
    }

    public MobileAuthParams setVersion(Pair<Integer, Integer> range) {
        return setServerVersionRange(range);
    }

    public MobileAuthParams setError(StatusCodeWithFlag error) {
        return setErrorThread(error);
    }

    /**
     * Same as withToken: stores the array and the encoding.
     */
    public MobileAuthParams encodeMessage(byte[] tokenBytes, TokenEncoding encoding) {
        return withToken(tokenBytes, encoding);
    }

    /**
     * No auth protocol requested.
     */
    public boolean hasNoProtocol() {
        return !hasRequestFlags();
    }

    /**
     * The permanent soft token protocol is requested.
     */
    public boolean allowsSoftToken() {
        return hasPermSoftToken();
    }

    /**
     * Same as hasPublishFlags: true for any nonzero publish mask, negative ones included.
     */
    public boolean publishRequested() {
        return hasPublishFlags();
    }

    /**
     * Same as getTokenSource; null until withToken or encodeMessage has run.
     */
    public TokenEncoding encoding() {
        return getTokenSource();
    }

    public byte[] plainBytes() {
        return getTokenBytes();
    }

    /**
     * Uses String.format with %s, so the ints print in decimal, e.g. -1 and 5 give "-1..5".
     */
    public static String formatRange(int min, int max) {
        return String.format("%s..%s", min, max);
    }

    /**
     * How the token bytes are encoded; only PLAIN_BYTES reports itself as plain.
     */
    public static enum TokenEncoding {
        @Deprecated
        KSMAG_ENCODED,
        PLAIN_BYTES {
            @Override
            public boolean isPlain() {
                return true;
            }
        };


        public boolean isPlain() {
            return false;
        }
    }

}
