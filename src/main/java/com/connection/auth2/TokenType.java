/*
 * Lists session token kinds, each with an id, feature flag bits, a mask id equal to an AuthMethod
 * code, and a label. fromId and fromMaskId scan the constants in declaration order, returning the
 * first match or logging and returning null.
 */
package com.connection.auth2;

import com.connection.util.AppLog;

public enum TokenType {
    /**
     * NONE and K_IN_MEMORY use extreme values, far from the ids 0–4 and the method codes of the
     * others, and have no label.
     */
    NONE(
            Integer.MAX_VALUE,
            Long.MAX_VALUE,
            Long.MAX_VALUE,
            null
    ),
    K_IN_MEMORY(
            Integer.MIN_VALUE,
            Long.MIN_VALUE,
            Long.MIN_VALUE,
            null
    ),
    SOFT_TOKEN(
            0,
            0x01L,
            AuthMethod.SOFT_TYPE.getCode(),
            "ST"
    ),
    PERM_TOKEN(
            1,
            0x02L, // flags
            AuthMethod.PERMANENT_TYPE.getCode(),
            ""
    ),
    TST_TOKEN(
            2,
            0x10L,//BIT(4)
            AuthMethod.TST_TYPE.getCode(),
            "TST"
    ),
    /**
     * Shares flags, mask id and label with TST_TOKEN, so fromMaskId(256) returns TST_TOKEN, which
     * is declared first; only fromId tells the two apart.
     */
    TST_PIN_TOKEN(
            3,
            0x10L,//BIT(4)
            AuthMethod.TST_TYPE.getCode(),
            "TST"
    ),
    /**
     * The only kind besides NONE and K_IN_MEMORY with no flag bits.
     */
    SST_TOKEN(
            4,
            0L,
            AuthMethod.SST_TYPE.getCode(),
            "SST");

    private final int id;
    private final long flags;//specify type features
    private final long maskId;
    private final String label;

    public int getId() {
        return id;
    }

    public long getFlags() {
        return flags;
    }

    public long getMaskId() {
        return maskId;
    }

    public String getLabel() {
        return label;
    }

    TokenType(int id, long flags, long maskId, String label) {
        this.id = id;
        this.flags = flags;
        this.maskId = maskId;
        this.label = label;
    }

    public boolean isTstOrPermanent() {
        return isTst() || isPermanent();
    }

    public boolean isPermanent() {
        return this == PERM_TOKEN;
    }

    public boolean isInMemoryOrPermanent() {
        return this == K_IN_MEMORY || this == PERM_TOKEN;
    }

    public boolean isTst() {
        return this == TST_TOKEN || this == TST_PIN_TOKEN;
    }

    /**
     * The permanent token gives read-only access.
     */
    public boolean isReadOnly() {
        // Same test as isPermanent.
        return this == PERM_TOKEN;
    }

    public boolean isSoftToken() {
        return this == SOFT_TOKEN;
    }

    /**
     * fromId(5) matches nothing, logs and returns null, so callers must handle null.
     */
    public static TokenType fromId(int id) {
        for (TokenType v : values()) {
            if (v.id == id) {
                return v;
            }
        }
        AppLog.error("Failed to locate XYZSessionTokenType by id" + id);
        return null;
    }

    /**
     * The int argument widens to long for the compare; fromMaskId(4) gives PERM_TOKEN and
     * fromMaskId(3) gives null.
     */
    public static TokenType fromMaskId(int xyzMaskId) {
        for (TokenType v : values()) {
            if (v.maskId == xyzMaskId) {
                return v;
            }
        }
        AppLog.error("Failed to locate XYZSessionTokenType by xyzMaskId" + xyzMaskId);
        return null;
    }
}
