/*
 * Token variant of AuthProcessor whose subclasses expose a value, display text and a numeric type.
 */
package com.connection.auth2;

import java.util.List;

public abstract class TextToken extends AuthProcessor {
    TextToken(final List<AuthToken> list) {
        super(list);
    }

    public abstract String getValue();

    public abstract String getText();

    public abstract int getType();
}
