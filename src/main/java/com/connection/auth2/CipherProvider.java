/*
 * Pluggable cipher source: a subclass registers a factory through setFactory, and getInstance asks
 * that factory for a provider on every call.
 */
package com.connection.auth2;

import java.security.DigestException;
import java.security.NoSuchAlgorithmException;

public abstract class CipherProvider {

    public interface CipherFactory {
        CipherProvider create() throws NoSuchAlgorithmException;
    }

    private static CipherFactory factory;

    protected static void setFactory(final CipherFactory factory) {
        CipherProvider.factory = factory;
    }

    /**
     * setFactory must run first; with no factory registered, this throws NullPointerException.
     */
    public static CipherProvider getInstance() throws NoSuchAlgorithmException {
        return factory.create();
    }

    public abstract void writeByte(final byte b);

    public abstract void writeBytes(final byte[] b);

    public abstract byte[] readBytes() throws DigestException;

    public abstract byte[] transform(final byte[] input) throws DigestException;
}
