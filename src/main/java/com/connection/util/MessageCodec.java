/*
 * Decodes bytes into a token blob and encodes blobs, each for a given token type.
 */
package com.connection.util;

import com.connection.auth2.TokenBlob;
import com.connection.auth2.TokenType;

public interface MessageCodec {
    TokenBlob decode(byte[] data, TokenType tokenType);

    TokenBlob encode(TokenBlob tokenBlob, TokenType tokenType);
}
