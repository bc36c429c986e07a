package com.connection.crypto;

import java.math.BigInteger;

/**
 * Client side of the secure-connect key exchange: the values the client sends and the step that
 * takes the server's answer and derives the session keys.
 */
public interface KeyContext {

    BigInteger getClientRandom();

    BigInteger getPublicValue();

    CipherResult init(String serverData);
}
