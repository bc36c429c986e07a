/*
 * Pluggable digest source using the same scheme: setFactory installs the factory and getInstance
 * delegates to it on each call.
 */
package com.connection.auth2;

import java.security.DigestException;
import java.security.NoSuchAlgorithmException;

public abstract class DigestProvider {

    public interface DigestFactory {
        DigestProvider create() throws NoSuchAlgorithmException;
    }

    private static DigestFactory factory;

    protected static void setFactory(final DigestFactory factory) {
        DigestProvider.factory = factory;
    }

    /**
     * Throws NullPointerException if no factory has been registered.
     */
    public static DigestProvider getInstance() throws NoSuchAlgorithmException {
        return factory.create();
    }

    public abstract byte[] digest(final byte[] input) throws DigestException;
}
