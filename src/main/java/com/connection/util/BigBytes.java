package com.connection.util;

import java.math.BigInteger;

/**
 * Big integer used for keys and tokens, with accessors for its two's-complement bytes.
 */
public class BigBytes extends BigInteger {

    public static final BigBytes ZERO = new BigBytes(0, new byte[0]);

    public BigBytes(int signum, byte[] magnitude) {
        super(signum, magnitude);
    }

    public BigBytes(String value, int radix) {
        super(value, radix);
    }

    public BigBytes(String value) {
        super(value);
    }

    public byte[] getBytes() {
        return toByteArray();
    }

    public byte[] toBytes() {
        return toByteArray();
    }

    public String toRadixString(int radix) {
        return toString(radix);
    }

    public String toHexString() {
        return toString(16);
    }

    /**
     * The low 64 bits, as longValue gives them.
     */
    public long toLong() {
        return longValue();
    }
}
