/*
 * Token variant of AuthProcessor whose subclasses expose their value as raw bytes.
 */
package com.connection.auth2;

import java.util.List;

public abstract class BinaryToken extends AuthProcessor {
    BinaryToken(final List<AuthToken> list) {
        super(list);
    }

    public abstract byte[] getBytes();
}
